package org.beldevia.jin;

import java.util.Collection;

/**
 * Контейнер с компонентами и фабриками
 */
public interface Jin extends AutoCloseable {
	/**
	 * Возвращает текущий ClassLoader
	 *
	 * @return ClassLoader Jin контейнера
	 */
	public JinClassLoader classLoader();

	/**
	 * Устанавливает текущий ClassLoader
	 *
	 * @param classLoader
	 * @return Jin для цепочки вызовов
	 */
	public Jin classLoader(JinClassLoader classLoader);

	/**
	 * Закрывает все одиночки приложения
	 *
	 */
	@Override
	public void close();

	/**
	 * Добавляет набор фабрик для создания компонент приложения
	 *
	 * @param factories фабрики созданные вручную
	 * @return Jin для цепочки вызовов
	 * @throws JinException
	 */
	public Jin factories(Collection<JinFactoryInterface<?>> factories) throws JinException;

	/**
	 * Возвращает фабрику по типу
	 *
	 * @param <T>
	 * @param clazz тип объекта
	 * @return JinFactoryInterface для компонента
	 * @throws JinException
	 */
	public <T> JinFactoryInterface<T> factory(Class<T> clazz) throws JinException;

	/**
	 * Возвращает фабрику по типу и имени
	 *
	 * @param <T>
	 * @param clazz тип объекта
	 * @param name  имя объекта
	 * @return JinFactoryInterface для компонента
	 * @throws JinException
	 */
	public <T> JinFactoryInterface<T> factory(Class<T> clazz, String name) throws JinException;

	/**
	 * Добавляет фабрику в контейнер
	 *
	 * @param factory самостоятельная фабрика
	 * @return Jin для цепочки вызовов
	 * @throws JinException
	 */
	public <T> Jin factory(JinFactoryInterface<T> factory) throws JinException;

	/**
	 * Возвращает фабрику по имени
	 *
	 * @param name имя фабрики
	 * @return JinFactoryInterface для компонента
	 * @throws JinException
	 */
	public JinFactoryInterface<?> factory(String name) throws JinException;

	/**
	 * Инъектит зависимости в объект
	 *
	 * @param object исходный объект
	 * @return Jin для цепочки вызовов
	 * @throws JinException
	 */
	public Jin inject(Object object) throws JinException;

	/**
	 * Создает экземпляр компонента
	 *
	 * @param <T>
	 * @param clazz тип компонента
	 * @return новый экземпляр
	 * @throws JinException
	 */
	public <T> T instance(Class<T> clazz) throws JinException;

	/**
	 * Создает экземпляр компонента
	 *
	 * @param <T>
	 * @param clazz  тип компонента
	 * @param inject нужно ли инъектировать объект
	 * @return новый экземпляр
	 * @throws JinException
	 */
	public <T> T instance(Class<T> clazz, boolean inject) throws JinException;

	/**
	 * Создает экземпляр компонента
	 *
	 * @param <T>
	 * @param clazz тип компонента
	 * @param name  имя фабрики
	 * @return новый экземпляр
	 * @throws JinException
	 */
	public <T> T instance(Class<T> clazz, String name) throws JinException;

	/**
	 * Создает экземпляр компонента заданного класса
	 *
	 * @param <T>
	 * @param clazz  тип компонента
	 * @param name   имя компонента
	 * @param inject нужно ли инъектировать объект
	 * @return новый экземпляр
	 * @throws JinException
	 */
	public <T> T instance(Class<T> clazz, String name, boolean inject) throws JinException;

	/**
	 * Создает экземпляр компонента
	 *
	 * @param name имя компонента
	 * @return новый экземпляр
	 * @throws JinException
	 */
	public Object instance(String name) throws JinException;

	/**
	 * Создает экземпляр компонента
	 *
	 * @param name   имя компонента
	 * @param inject нужно ли инъектировать объект
	 * @return новый экземпляр
	 * @throws JinException
	 */
	public Object instance(String name, boolean inject) throws JinException;

	/**
	 * Создает одиночку
	 *
	 * @param clazz тип компонента
	 * @return экземпляр компонента (одиночка)
	 * @throws JinException
	 */
	public <T> T singleton(Class<T> clazz) throws JinException;

	/**
	 * Создает одиночку
	 *
	 * @param clazz тип компонента
	 * @param name  имя фабрики
	 * @return экземпляр компонента (одиночка)
	 * @throws JinException
	 */
	public <T> T singleton(Class<T> clazz, String name) throws JinException;

	/**
	 * Создает одиночку
	 *
	 * @param name имя компонента
	 * @return экземпляр компонента (одиночка)
	 * @throws JinException
	 */
	public Object singleton(String name) throws JinException;

}
