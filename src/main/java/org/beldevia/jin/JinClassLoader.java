package org.beldevia.jin;

import java.net.URL;
import java.util.Set;

/**
 * Разрешает все проблемы с ClassLoader
 */
public interface JinClassLoader extends AutoCloseable {
	/**
	 * Narrows AutoCloseable.close() so it throws no checked exception, and callers need no
	 * try/catch around it.
	 */
	@Override
	public void close();

	/**
	 * Создает экземпляр объекта
	 *
	 * @param <T>
	 * @param type тип объекта
	 * @param args аргументы конструктора
	 * @return новый экземпляр
	 * @throws JinException
	 */
	public <T> T createInstance(Class<T> type, Object[] args) throws JinException;

	/**
	 * Загружает класс из classpath
	 *
	 * @param className имя загружаемого класса
	 * @return загруженный класс
	 * @throws JinException
	 */
	public Class<?> getClass(String className) throws JinException;

	/**
	 * Получение набора адресов ресурсов из classpath'а
	 *
	 * @param name имя ресурса, пример xml/applicationContext.xml
	 * @return набор URL'ов
	 * @throws JinException
	 */
	public Set<URL> getResources(String name) throws JinException;
}
