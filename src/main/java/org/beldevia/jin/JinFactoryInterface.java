package org.beldevia.jin;

/**
 * Базовый интерфейс для определения фабрики объектов, должен быть потокобезопасен
 */
public interface JinFactoryInterface<T> extends AutoCloseable {
	/**
	 * Закрывает фабрику и уничтожает одиночку, если пользователь забыл это сделать
	 * сам.
	 */
	@Override
	public void close();

	/**
	 * Возвращает имя компонента
	 *
	 * @return имя компонента
	 */
	public String getName();

	/**
	 * Возвращает класс создаваемого объекта
	 *
	 * @return класс создаваемого объекта
	 */
	public Class<T> getTargetClass();

	/**
	 * Устанавливает прямые связи со всеми зависимостями
	 *
	 * @param target куда инъектировать
	 * @return фабрика для цепочек вызовов
	 * @throws JinException
	 */
	public JinFactoryInterface<T> inject(T target) throws JinException;

	/**
	 * Создает и возвращает экземпляр объекта
	 *
	 * @param inject нужно ли инъектировать объект
	 * @return новый объект
	 * @throws JinException
	 */
	public T instance(boolean inject) throws JinException;

	/**
	 * Является ли компонент ленивым
	 */
	public boolean isLazy();

	/**
	 * Создает или возвращает созданный ранее экземпляр
	 *
	 * @return одиночка
	 * @throws JinException
	 */
	public T singleton() throws JinException;

}
