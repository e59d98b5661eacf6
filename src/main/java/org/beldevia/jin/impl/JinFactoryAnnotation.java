/*
 * Builds components by invoking a @JinFactory method whose return type is the target class. The
 * constructor records which method parameters carry @JinInject and lets the annotation's init and
 * close names replace the methods the base class found. createInstance() then resolves those
 * parameters through the container and calls the method: static ones directly, and instance ones
 * on the container's singleton of the declaring class.
 */
package org.beldevia.jin.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinException;
import org.beldevia.jin.JinFactory;
import org.beldevia.jin.JinFactoryInterface;
import org.beldevia.jin.JinInject;

/**
 * Фабрика для создания объектов по методам создания из аннотации JinFactory.
 * Данная фабрика создает объект через вызов метода незавивимо от того является
 * метод статиком или нет. Если метод объявлен в классе, который требует
 * создания, то тогда он создается.
 *
 * @param <T>
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class JinFactoryAnnotation<T> extends JinFactoryAbstract<T> {
	public static JinFactoryAnnotation<?> create(Jin jin, Method method) throws JinException {
		JinFactory annotation = method.getAnnotation(JinFactory.class);
		return new JinFactoryAnnotation(method, jin, method.getReturnType(), annotation.name(), annotation.lazy());
	}

	private final Method method;
	private final MethodParam[] params;

	private static class MethodParam {
		public final Class<?> clazz;
		public final JinInject annotation;

		public MethodParam(Class<?> clazz, JinInject annotation) {
			this.clazz = clazz;
			this.annotation = annotation;
		}
	}

	// Returns one slot per parameter, and a slot stays null when its parameter has no @JinInject.
	// For a method (A a, String s) with only a annotated, the result is [MethodParam(A), null].
	private static MethodParam[] findMethodParams(Method method) {
		Class<?>[] types = method.getParameterTypes();
		MethodParam[] params = new MethodParam[types.length];

		if (types.length == 0) {
			return params;
		}

		Annotation[][] allAnnotations = method.getParameterAnnotations();

		for (int i = 0; i < types.length; ++i) {
			for (Annotation annotation : allAnnotations[i]) {
				if (annotation.annotationType() == JinInject.class) {
					JinInject inject = (JinInject) annotation;
					params[i] = new MethodParam(types[i], inject);
					break;
				}

			}
		}

		return params;
	}

	private JinFactoryAnnotation(Method method, Jin jin, Class<T> targetClass, String name, boolean lazy)
			throws JinException {
		super(jin, targetClass, name, lazy);
		try {
			this.method = method;
			this.method.setAccessible(true);

			JinFactory annotation = method.getAnnotation(JinFactory.class);

			// A non-empty name overrides any @JinClose or @JinInit method found by the superclass.
			// getDeclaredMethod looks only for a no-argument method declared on the target class
			// itself, and a missing method surfaces as a JinException.
			if (annotation.close().length() > 0) {
				this.closeMethod = targetClass.getDeclaredMethod(annotation.close());
				this.closeMethod.setAccessible(true);
			}

			if (annotation.init().length() > 0) {
				this.initMethod = targetClass.getDeclaredMethod(annotation.init());
				this.initMethod.setAccessible(true);
			}

			this.params = findMethodParams(method);
		} catch (Throwable e) {
			throw JinException.create(e);
		}
	}

	@Override
	protected T createInstance() throws JinException {
		try {
			Object[] args = new Object[params.length];

			for (int i = 0; i < params.length; ++i) {
				// параметры без @JinInject передаются как null
				if (params[i] == null) {
					args[i] = null;
					continue;
				}
				JinFactoryInterface factory = jin.factory(params[i].clazz, params[i].annotation.name());

				args[i] = params[i].annotation.singleton() ? factory.singleton() : factory.instance(true);
			}

			if (Modifier.isStatic(method.getModifiers())) {
				// Static factory methods need no receiver. For instance methods, the receiver is
				// the declaring class obtained as a singleton from the container.
				return (T) method.invoke(null, args);
			}
			Object object = jin.singleton(method.getDeclaringClass());
			return (T) method.invoke(object, args);
		} catch (Throwable e) {
			throw JinException.create(e);
		}

	}
}
