package org.beldevia.jin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для пометки полей зависимостей для инъекции. Замена @Autowired;
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface JinInject {
	/**
	 * Имя компонента зависимости
	 */
	public String name() default "";

	/**
	 * Одиночка, true=да (default), false=нет
	 */
	public boolean singleton() default true;
}
