package org.beldevia.jin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Данная аннотация позволяет объекту реализовать логики инициализации класса
 * после всех инъекций и нужна больше для полноценной реализации инёекций
 * объектом. Альтернативой данной аннотации может быть {@link JinFactory#init()}
 * <p>
 * Если класс реализовывает {@link AutoCloseable}, то метод
 * AutoCloseable#close() вызовется автоматически при закрытии фабрики
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JinInit {
}
