/*
 * Collects annotated classes, package names and XML URLs, then builds a Jin container whose
 * factories come from both the annotation and XML loaders. The class loader and type are read only
 * inside build(), so classLoader() and type() must be called before it.
 */
package org.beldevia.jin.impl;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinClassLoader;
import org.beldevia.jin.JinException;
import org.beldevia.jin.JinFactoryInterface;

/**
 * Логика сборки Jin
 */
public class JinBuilder {
	public static enum Type {
		BASIC,
		SYNCHRONIZED;
	}

	public static JinBuilder NEW() {
		return new JinBuilder();
	}

	private final Set<URL> xmlUrls = new HashSet<>();
	private final Set<String> packages = new HashSet<>();
	private final Set<Class<?>> classes = new HashSet<>();
	private JinClassLoader classLoader;
	/**
	 * SYNCHRONIZED is the default, so build() wraps the plain JinImpl in JinImplSynchronized
	 * unless BASIC is chosen.
	 */
	private Type type = Type.SYNCHRONIZED;

	public JinBuilder() {
		classLoader = new JinClassLoaderImpl();
	}

	public JinBuilder addClass(Class<?> aClass) {
		classes.add(aClass);
		return this;
	}

	public JinBuilder addPackage(String name) {
		packages.add(name);
		return this;
	}

	public JinBuilder addXml(URL url) {
		xmlUrls.add(url);
		return this;
	}

	public Jin build() throws JinException {
		// The container is created first because both loaders take it as an argument. The merged
		// set drops equal factories before a single factories() call registers them all.
		Jin jin = createJin();
		Set<JinFactoryInterface<?>> factories = new HashSet<>();
		factories.addAll(JinLoaderAnnotation.loadFactories(jin, packages, classes));
		factories.addAll(JinLoaderXml.loadFactories(jin, xmlUrls));
		jin.factories(factories);
		return jin;
	}

	public JinBuilder classLoader(JinClassLoader classLoader) {
		this.classLoader = classLoader;
		return this;
	}

	private Jin createJin() throws JinException {
		JinImpl impl = new JinImpl(classLoader);
		Jin jin = impl;
		switch (type) {
			case SYNCHRONIZED: {
				jin = new JinImplSynchronized(impl);
				break;
			}
			default: {
				break;
			}

		}
		return jin;
	}

	public JinBuilder type(Type type) {
		this.type = type;
		return this;
	}
}
