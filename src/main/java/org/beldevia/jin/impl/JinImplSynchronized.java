/*
 * Thread-safe wrapper around another Jin: every method takes one private monitor before delegating
 * to the inner container. Factories returned from lookups are wrapped in JinFactorySynchronized
 * with the same monitor, so work done through a factory is serialized with calls on the container.
 * The constructor registers a constant factory for this wrapper in the inner container, so
 * components that resolve the container itself can receive the synchronized one.
 */
package org.beldevia.jin.impl;

import java.util.Collection;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinClassLoader;
import org.beldevia.jin.JinException;
import org.beldevia.jin.JinFactoryInterface;

public class JinImplSynchronized implements Jin {

	private final Jin unsafe;

	/**
	 * Shared only with the factory wrappers this class creates.
	 */
	private final Object monitor = new Object();

	public JinImplSynchronized(Jin jin) throws JinException {
		unsafe = jin;
		// Registered through the synchronized factory method; its target class is
		// JinImplSynchronized.
		factory(new JinFactoryConstant<Jin>(this));
	}

	@Override
	public JinClassLoader classLoader() {
		synchronized (monitor) {
			return unsafe.classLoader();
		}
	}

	@Override
	public Jin classLoader(JinClassLoader classLoader) {
		synchronized (monitor) {
			unsafe.classLoader(classLoader);
		}
		return this;
	}

	@Override
	public void close() {
		synchronized (monitor) {
			unsafe.close();
		}
	}

	@Override
	public Jin factories(Collection<JinFactoryInterface<?>> factories) throws JinException {
		synchronized (monitor) {
			unsafe.factories(factories);
		}
		return this;
	}

	@Override
	public <T> JinFactoryInterface<T> factory(Class<T> targetClass) throws JinException {
		synchronized (monitor) {
			// wrap returns null for a null factory and returns an already-wrapped factory as is,
			// so factories are never wrapped twice.
			return JinFactorySynchronized.wrap(unsafe.factory(targetClass), monitor, this);
		}
	}

	@Override
	public <T> JinFactoryInterface<T> factory(Class<T> targetClass, String name) throws JinException {
		synchronized (monitor) {
			return JinFactorySynchronized.wrap(unsafe.factory(targetClass, name), monitor, this);
		}
	}

	@Override
	public <T> Jin factory(JinFactoryInterface<T> factory) throws JinException {
		synchronized (monitor) {
			// The factory is registered unwrapped; wrapping happens only when it is looked up.
			unsafe.factory(factory);
		}
		return this;
	}

	@Override
	public JinFactoryInterface<?> factory(String name) throws JinException {
		synchronized (monitor) {
			// An unknown name stays null because wrap passes null through.
			return JinFactorySynchronized.wrap(unsafe.factory(name), monitor, this);
		}
	}

	@Override
	public Jin inject(Object instance) throws JinException {
		synchronized (monitor) {
			unsafe.inject(instance);
		}
		return this;
	}

	@Override
	public <T> T instance(Class<T> type) throws JinException {
		synchronized (monitor) {
			// Delegates to the inner overload, so the default inject flag comes from the inner
			// container.
			return unsafe.instance(type);
		}
	}

	@Override
	public <T> T instance(Class<T> type, boolean inject) throws JinException {
		synchronized (monitor) {
			return unsafe.instance(type, inject);
		}
	}

	@Override
	public <T> T instance(Class<T> type, String name) throws JinException {
		synchronized (monitor) {
			return unsafe.instance(type, name);
		}
	}

	@Override
	public <T> T instance(Class<T> type, String name, boolean inject) throws JinException {
		synchronized (monitor) {
			return unsafe.instance(type, name, inject);
		}
	}

	@Override
	public Object instance(String name) throws JinException {
		synchronized (monitor) {
			return unsafe.instance(name);
		}
	}

	@Override
	public Object instance(String name, boolean inject) throws JinException {
		synchronized (monitor) {
			return unsafe.instance(name, inject);
		}
	}

	@Override
	public <T> T singleton(Class<T> type) throws JinException {
		synchronized (monitor) {
			return unsafe.singleton(type);
		}
	}

	@Override
	public <T> T singleton(Class<T> type, String name) throws JinException {
		synchronized (monitor) {
			return unsafe.singleton(type, name);
		}
	}

	@Override
	public Object singleton(String name) throws JinException {
		synchronized (monitor) {
			return unsafe.singleton(name);
		}
	}

}
