package org.beldevia.jin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Метод с этой аннотацией будет вызываться при закрытии фабрики.
 * <p>
 * Метод не должен иметь параметров
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JinClose {
}
