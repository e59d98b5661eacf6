/*
 * Base factory that turns a target class into instances. The constructor scans the class once for
 * @JinInject fields and @JinInit/@JinClose methods. instance() then creates an object through the
 * subclass's createInstance(), optionally fills its injected fields from the shared Jin container,
 * and runs the init method. singleton() caches the first injected instance in a field, and close()
 * passes that cached object to the close logic before forgetting it. Dependencies are resolved by
 * calling back into the container, which may in turn use other factories.
 */
package org.beldevia.jin.impl;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinClose;
import org.beldevia.jin.JinException;
import org.beldevia.jin.JinFactoryInterface;
import org.beldevia.jin.JinInit;
import org.beldevia.jin.JinInject;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class JinFactoryAbstract<T> implements JinFactoryInterface<T> {
	// Holds one @JinInject field with its declared type, requested component name and singleton
	// flag, all read once at construction. Equality and hash use only the Field, so a field found
	// twice is stored once.
	protected static class InjectField {
		private final Field field;
		private final Class<?> injectClass;
		private final String injectName;
		private final boolean singleton;

		public InjectField(Field field) throws JinException {
			this.field = field;
			this.field.setAccessible(true);

			JinInject annotation = field.getAnnotation(JinInject.class);
			this.injectClass = field.getType();
			this.injectName = annotation.name();
			this.singleton = annotation.singleton();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			InjectField other = (InjectField) obj;
			if (field == null) {
				if (other.field != null) {
					return false;
				}
			} else if (!field.equals(other.field)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((field == null) ? 0 : field.hashCode());
			return result;
		}

		public void inject(Jin jin, Object object) throws JinException {
			// Singleton dependencies are shared through jin.singleton; otherwise a fresh, fully
			// injected instance is created for this field.
			Object value = singleton ? jin.singleton(injectClass, injectName)
					: jin.instance(injectClass, injectName, true);
			try {
				field.setAccessible(true);
				field.set(object, value);
			} catch (Throwable e) {
				throw JinException.create(e, "Can't inject depends");
			}
		}
	}

	// Returns the first zero-argument method declared directly on targetClass that carries
	// @JinInit (when init is true) or @JinClose, or null if there is none. Superclass methods are
	// not searched, and when several methods qualify, the first one in reflection order wins.
	protected static Method findInitOrCloseMethod(Class<?> targetClass, boolean init) throws JinException {
		for (Method method : targetClass.getDeclaredMethods()) {
			if (method.getParameterTypes().length != 0) {
				continue;
			}
			if (!method.isAnnotationPresent(init ? JinInit.class : JinClose.class)) {
				continue;
			}
			method.setAccessible(true);
			return method;
		}
		return null;
	}

	// Fields are gathered from base class to subclass: all private annotated fields first, then
	// the non-private ones. The LinkedHashSet keeps that insertion order, so injection follows it.
	protected static Set<InjectField> findInjectFields(Class<?> clazz) throws JinException {
		Set<InjectField> set = new LinkedHashSet<>();

		List<Class<?>> chain = getClassChain(clazz);

		for (Class<?> cls : chain) {
			for (Field field : cls.getDeclaredFields()) {
				if (Modifier.isPrivate(field.getModifiers()) && field.isAnnotationPresent(JinInject.class)) {
					field.setAccessible(true);

					set.add(new InjectField(field));
				}
			}
		}

		for (Class<?> cls : chain) {
			for (Field field : cls.getDeclaredFields()) {
				if (!Modifier.isPrivate(field.getModifiers()) && field.isAnnotationPresent(JinInject.class)) {
					field.setAccessible(true);

					set.add(new InjectField(field));
				}
			}
		}

		return set;
	}

	// Lists the class and its superclasses, base first, leaving out Object. For C extends B
	// extends A the result is [A, B, C], and an interface yields an empty list.
	protected static List<Class<?>> getClassChain(Class<?> clazz) {
		List<Class<?>> chain = new ArrayList<>();

		Class<?> cClass = clazz;
		while (!cClass.isInterface()) {
			chain.add(cClass);

			cClass = cClass.getSuperclass();

			if (cClass == null) {
				break;
			}

			if (cClass == Object.class) {
				break;
			}
		}

		Collections.reverse(chain);

		return chain;
	}

	// Filled by singleton() and cleared by close(); null means no singleton has been created yet.
	protected T singleton;
	protected final Jin jin;
	protected final Class<T> targetClass;

	protected final Set<InjectField> injectFields;
	protected Method initMethod;
	protected Method closeMethod;

	protected final String name;
	protected final boolean lazy;

	public JinFactoryAbstract(Jin jin, Class<T> targetClass, String name, boolean lazy) throws JinException {
		this.targetClass = targetClass;
		this.jin = jin;
		this.lazy = lazy;
		this.name = name;

		if (targetClass == null) {
			throw JinException.create("Can't create factory. Target class can't be a null");
		}

		injectFields = findInjectFields(targetClass);

		initMethod = findInitOrCloseMethod(targetClass, true);
		closeMethod = findInitOrCloseMethod(targetClass, false);
	}

	@Override
	public void close() {
		if (singleton != null) {
			this.close(singleton);
		}
		this.singleton = null;
	}

	// An explicit close method takes precedence over AutoCloseable or Closeable. Every exception
	// is swallowed, so this method itself never throws.
	protected void close(T target) {
		try {
			if (closeMethod != null) {
				closeMethod.invoke(target);
				return;
			}
			if (target instanceof AutoCloseable) {
				((AutoCloseable) target).close();
			} else if (target instanceof Closeable) {
				((Closeable) target).close();
			}
		} catch (Throwable e) {
			// ignore
		}

	}

	protected abstract T createInstance() throws JinException;

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Class<T> getTargetClass() {
		return targetClass;
	}

	protected void init(T target) throws JinException {
		try {
			if (initMethod != null) {
				initMethod.invoke(target);
				return;
			}
		} catch (Throwable e) {
			throw JinException.create(e);
		}

	}

	@Override
	public JinFactoryInterface<T> inject(T object) throws JinException {
		if (object == null) {
			throw JinException.create("Can't inject to null instance");
		}
		if (!targetClass.isAssignableFrom(object.getClass())) {
			throw JinException.create("Can't inject instance class:%s not equals manager class:%s",
					object.getClass(), targetClass);
		}
		for (InjectField injectField : injectFields) {
			injectField.inject(jin, object);
		}
		return this;
	}

	@Override
	public T instance(boolean isInject) throws JinException {
		T instance = this.createInstance();

		if (isInject) {
			this.inject(instance);
		}

		// init runs after injection so the init method can use its dependencies; it also runs when
		// isInject is false.
		this.init(instance);
		return instance;
	}

	@Override
	public boolean isLazy() {
		return lazy;
	}

	@Override
	public T singleton() throws JinException {
		if (singleton == null) {
			singleton = this.instance(true);
		}
		return singleton;
	}

}
