package org.beldevia.jin.impl;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinException;
import org.beldevia.jin.JinFactoryInterface;

/**
 * This is a utility class that you can wrap your factory to provide synchronized access to it's method.
 * It synchronizes on a monitor shared with one Jin object used by many threads.
 *
 * @param <T>
 */
public class JinFactorySynchronized<T> implements JinFactoryInterface<T> {

	/**
	 * This method will return the unsafe original JinFactoryInterface that was wrapped by static method wrap(...) But in case if given JinFactoryInterface was not wrapped, then the
	 * method just return it own argument.
	 *
	 * @param factory
	 *            wrapped or not JinFactoryInterface
	 *
	 * @return unwrapped JinFactoryInterface
	 */
	public static <T> JinFactoryInterface<T> unwrap(JinFactoryInterface<T> factory) {
		// Unwraps one level only. That is enough because wrap never nests wrappers.
		return (factory instanceof JinFactorySynchronized) ? ((JinFactorySynchronized<T>) factory).unsafe : factory;
	}

	/**
	 * This method will return as safe as it can synchronized JinFactoryInterface. There is three condition depending on incoming factory :<br>
	 * - If it's already a synchronized JinFactoryInterface then method return itself.<br>
	 * - If it's null, then method just returns null.<br>
	 * - Otherwise method will wrap incoming factory in the synchronized class.
	 *
	 * @param factory
	 *            to wrap.
	 *
	 * @return JinFactoryInterface that is synchronized.
	 */
	public static <T> JinFactorySynchronized<T> wrap(JinFactoryInterface<T> factory, Object monitor, Jin jin) {
		if (factory == null) return null;
		// An existing wrapper is returned unchanged, even if it was built with another monitor.
		return (factory instanceof JinFactorySynchronized) ? (JinFactorySynchronized<T>) factory : new JinFactorySynchronized<T>(factory, monitor, jin);
	}

	protected final JinFactoryInterface<T> unsafe;

	/**
	 * Shared with the owning Jin so that factory calls and Jin calls exclude each other.
	 */
	protected final Object monitor;

	protected final Jin jin;

	protected JinFactorySynchronized(JinFactoryInterface<T> unsafe, Object monitor, Jin jin) {
		this.unsafe = unsafe;
		this.monitor = monitor;
		this.jin = jin;
	}

	@Override
	public void close() {
		synchronized (monitor) {
			unsafe.close();
		}
	}

	@Override
	public String getName() {
		// getName, getTargetClass and isLazy are read without taking the monitor.
		return unsafe.getName();
	}

	@Override
	public Class<T> getTargetClass() {
		return unsafe.getTargetClass();
	}

	@Override
	public JinFactoryInterface<T> inject(T instance) throws JinException {
		synchronized (monitor) {
			unsafe.inject(instance);
		}
		// Returns this wrapper rather than the inner factory's result, so chained calls stay
		// locked.
		return this;
	}

	@Override
	public T instance(boolean inject) throws JinException {
		synchronized (monitor) {
			return unsafe.instance(inject);
		}
	}

	@Override
	public boolean isLazy() {
		return unsafe.isLazy();
	}

	@Override
	public T singleton() throws JinException {
		synchronized (monitor) {
			return unsafe.singleton();
		}
	}
}
