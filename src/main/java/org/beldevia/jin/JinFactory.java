package org.beldevia.jin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для отметки методов создания
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JinFactory {
	/**
	 * Имя метода для закрытия компонента
	 */
	public String close() default "";

	/**
	 * Имя метода для инициализации компонента
	 */
	public String init() default "";

	/**
	 * Настройка ленивой загрузки, true=загружать компонент только при запросе
	 */
	public boolean lazy() default true;

	/**
	 * Имя создаваемого объекта # пустой, если имя класса и имя объекта совпадают
	 */
	public String name() default "";
}
