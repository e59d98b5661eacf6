package org.beldevia.jin.impl;

import org.beldevia.jin.JinException;
import org.beldevia.jin.JinFactoryInterface;

/**
 * Wraps an existing object. The name is always empty and the factory is never lazy.
 */
public class JinFactoryConstant<T> implements JinFactoryInterface<T> {

	private final T instance;

	private final String name;

	private final Class<T> targetClass;

	/**
	 * WARNING: No validation whether passed object is an instance of T class.
	 *
	 * @param instance
	 *            instance of T or it's subclass.
	 */
	public JinFactoryConstant(T instance) {
		this.instance = instance;
		name = "";
		// The target class is the runtime class of the instance, so a null instance throws here.
		targetClass = (Class<T>) this.instance.getClass();
	}

	@Override
	public void close() {
		// No closing needed
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Class<T> getTargetClass() {
		return targetClass;
	}

	@Override
	public JinFactoryInterface<T> inject(T instance) throws JinException {
		// No need for injection
		return this;
	}

	@Override
	public T instance(boolean inject) throws JinException {
		// It's already instance, no difference between singleton or not
		return instance;
	}

	@Override
	public boolean isLazy() {
		// Because this is never lazy, registering it through factory(...) calls singleton at once,
		// which just returns the object.
		return false;
	}

	@Override
	public T singleton() throws JinException {
		return instance;
	}

}
