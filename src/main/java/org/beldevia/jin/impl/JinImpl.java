/*
 * Default container that keeps factories in a JinRepository and builds classes through a
 * JinClassLoader. The constructor registers a constant factory that returns this Jin, so
 * components can be handed the container itself. A lookup by class, or by class and name, creates
 * and registers a lazy JinFactoryDefault on a miss; a lookup by name alone does not. instance,
 * singleton and inject all resolve a factory first and then delegate to it.
 */
package org.beldevia.jin.impl;

import java.util.Collection;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinClassLoader;
import org.beldevia.jin.JinException;
import org.beldevia.jin.JinFactoryInterface;
import org.beldevia.jin.JinRepository;

public class JinImpl implements Jin {

	protected final JinRepository repository;

	protected JinClassLoader classLoader;

	/**
	 * With no arguments, it uses a JinClassLoaderImpl and a JinRepositoryImpl.
	 */
	public JinImpl() throws JinException {
		this(new JinClassLoaderImpl());
	}

	public JinImpl(JinClassLoader classLoader) throws JinException {
		this(new JinRepositoryImpl(), classLoader);
	}

	public JinImpl(JinRepository repository, JinClassLoader classLoader) throws JinException {
		this.classLoader = classLoader;
		this.repository = repository;
		// The self-factory's target class is this object's runtime class, and its name is empty.
		this.repository.replace(new JinFactoryConstant<Jin>(this));
	}

	@Override
	public JinClassLoader classLoader() {
		return classLoader;
	}

	@Override
	public Jin classLoader(JinClassLoader classLoader) {
		this.classLoader = classLoader;
		return this;
	}

	@Override
	public void close() {
		// Factories are closed while the class loader is still open.
		repository.close();
		classLoader.close();
	}

	@Override
	public Jin factories(Collection<JinFactoryInterface<?>> factories) throws JinException {
		for (JinFactoryInterface<?> factory : factories) {
			repository.replace(factory);
		}

		for (JinFactoryInterface<?> factory : factories) {
			if (!factory.isLazy()) {
				factory.singleton();
			}
		}
		return this;
	}

	@Override
	public <T> JinFactoryInterface<T> factory(Class<T> targetClass) throws JinException {
		JinFactoryInterface<T> factory = repository.find(targetClass);
		if (factory == null) {
			factory = new JinFactoryDefault<T>(this, targetClass, "", true);
			repository.replace(factory);
		}
		return factory;
	}

	@Override
	public <T> JinFactoryInterface<T> factory(Class<T> targetClass, String name) throws JinException {
		JinFactoryInterface<T> factory = repository.find(targetClass, name);
		if (factory == null) {
			factory = new JinFactoryDefault<T>(this, targetClass, name, true);
			repository.replace(factory);
		}
		return factory;
	}

	@Override
	public <T> Jin factory(JinFactoryInterface<T> factory) throws JinException {
		repository.replace(factory);
		// A non-lazy factory builds its singleton as soon as it is registered, so construction
		// errors surface here.
		if (!factory.isLazy()) {
			factory.singleton();
		}
		return this;
	}

	@Override
	public JinFactoryInterface<?> factory(String name) throws JinException {
		return repository.find(name);
	}

	@Override
	public Jin inject(Object instance) throws JinException {
		// Uses the factory of the object's runtime class; a class with no registered factory gets
		// a default one, which is registered in passing.
		factory((Class<Object>) instance.getClass()).inject(instance);
		return this;
	}

	@Override
	public <T> T instance(Class<T> type) throws JinException {
		// The overloads without an inject flag pass true.
		return instance(type, true);
	}

	@Override
	public <T> T instance(Class<T> type, boolean inject) throws JinException {
		return factory(type).instance(inject);
	}

	@Override
	public <T> T instance(Class<T> type, String name) throws JinException {
		return instance(type, name, true);
	}

	@Override
	public <T> T instance(Class<T> type, String name, boolean inject) throws JinException {
		return factory(type, name).instance(inject);
	}

	@Override
	public Object instance(String name) throws JinException {
		return instance(name, true);
	}

	@Override
	public Object instance(String name, boolean inject) throws JinException {
		JinFactoryInterface<?> factory = factory(name);
		// An unknown name yields null rather than an exception.
		return factory == null ? null : factory.instance(inject);
	}

	@Override
	public <T> T singleton(Class<T> type) throws JinException {
		return factory(type).singleton();
	}

	@Override
	public <T> T singleton(Class<T> type, String name) throws JinException {
		return factory(type, name).singleton();
	}

	@Override
	public Object singleton(String name) throws JinException {
		JinFactoryInterface<?> factory = factory(name);
		return factory == null ? null : factory.singleton();
	}

}
