/*
 * Implements JinClassLoader on top of one java.lang.ClassLoader, by default the calling thread's
 * context loader. It resolves class names, primitive names included, and gathers resource URLs,
 * while object creation is handed to JinReflection.
 */
package org.beldevia.jin.impl;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.beldevia.jin.JinClassLoader;
import org.beldevia.jin.JinException;

@SuppressWarnings({"unchecked", "rawtypes"})
public class JinClassLoaderImpl implements JinClassLoader {
	protected final ClassLoader classLoader;

	public JinClassLoaderImpl() {
		this(Thread.currentThread().getContextClassLoader());
	}

	public JinClassLoaderImpl(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public void close() {
	}

	@Override
	public <T> T createInstance(Class<T> type, Object[] args) throws JinException {
		return JinReflection.createObject(type, args);
	}

	@Override
	public Class<?> getClass(String name) throws JinException {
		if (name == null || name.isEmpty()) {
			throw JinException.create("Class name can't be empty or null");
		}
		// Primitive and void names are mapped by hand because Class.forName cannot resolve them;
		// for example "int" yields int.class instead of an error.
		switch (name) {
			case "int":
				return int.class;
			case "float":
				return float.class;
			case "double":
				return double.class;
			case "long":
				return long.class;
			case "short":
				return short.class;
			case "boolean":
				return boolean.class;
			case "byte":
				return byte.class;
			case "char":
				return char.class;
			case "void":
				return void.class;
			default:
				try {
					// Passing false loads the class without running its static initializers; any
					// failure is rethrown as a JinException that names the class.
					return Class.forName(name, false, classLoader);
				} catch (Throwable e) {
					throw JinException.create(e, "Can't find class %s", name);
				}
		}
	}

	@Override
	public Set<URL> getResources(String name) throws JinException {
		try {
			Set<URL> result = new HashSet<>();

			//получим все ресурсы с заданным именем, они могут быть в нескольких jar'ах в classpath'е
			Enumeration<URL> resources = classLoader.getResources(name);

			// A resource name may match files in several classpath entries; the set keeps each
			// distinct URL once, and an empty set means nothing was found.
			while (resources.hasMoreElements()) {
				result.add(resources.nextElement());
			}
			return result;
		} catch (Throwable e) {
			throw JinException.create(e);

		}
	}
}
