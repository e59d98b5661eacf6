package org.beldevia.jin;

import java.util.Set;

/**
 * Базовый интерфейс для определения фабрики фабрик, должен быть потокобезопасен
 */
public interface JinRepository extends AutoCloseable {
	/**
	 * Возвращает все фабрики репозитория
	 */
	public Set<JinFactoryInterface<?>> all();

	/**
	 * Закрывает и удаляет все фабрики в репозитории
	 */
	@Override
	public void close();

	/**
	 * Ищет фабрику по интерфейсу
	 *
	 * @param clazz класс объекта для которого фабрика
	 * @return фабрика объекта
	 * @throws JinException
	 */
	public <T> JinFactoryInterface<T> find(Class<T> clazz) throws JinException;

	/**
	 * Ищет фабрику по интерфейсу и имени
	 *
	 * @param clazz тип объекта
	 * @param name  имя объекта
	 * @return фабрика для определенного объекта
	 * @throws JinException
	 */
	public <T> JinFactoryInterface<T> find(Class<T> clazz, String name) throws JinException;

	/**
	 * Ищет фабрику по имени объекта
	 *
	 * @param name имя объекта
	 * @return фабрика для определенного объекта
	 * @throws JinException
	 */
	public JinFactoryInterface<?> find(String name) throws JinException;

	/**
	 * Заменяет фабрику в репозитории на новую
	 *
	 * @param factory новая фабрика объекта
	 * @throws JinException
	 */
	public <T> JinRepository replace(JinFactoryInterface<T> factory) throws JinException;
}
