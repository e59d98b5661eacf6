/*
 * Gathers the classes to scan, first the given ones and then every class file found under each
 * given package and its subpackages. Each method that carries JinFactory becomes a factory through
 * JinFactoryAnnotation.create. Packages are resolved through the container's class loader: file:
 * URLs are walked folder by folder, jar: URLs by their entry list, and any other protocol stops
 * the load. Every failure, class loading included, is rethrown as a JinException.
 */
package org.beldevia.jin.impl;

import java.io.File;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinException;
import org.beldevia.jin.JinFactory;
import org.beldevia.jin.JinFactoryInterface;

/**
 * Создает фабрики по методам с аннотацией JinFactory из заданных классов и из
 * классов заданных пакетов (вместе с подпакетами)
 */
public class JinLoaderAnnotation {
	private static final String CLASS_SUFFIX = ".class";

	public static Collection<JinFactoryInterface<?>> loadFactories(Jin jin, Collection<String> packages,
			Collection<Class<?>> classes) throws JinException {
		try {
			// A class both added and found in a package is read once.
			Set<Class<?>> all = new LinkedHashSet<>(classes);
			for (String name : packages) {
				findClasses(jin, name, all);
			}

			List<JinFactoryInterface<?>> factories = new ArrayList<>();
			for (Class<?> aClass : all) {
				// getDeclaredMethods covers the private and static methods declared in this class,
				// but not inherited ones.
				for (Method method : aClass.getDeclaredMethods()) {
					if (method.isAnnotationPresent(JinFactory.class)) {
						factories.add(JinFactoryAnnotation.create(jin, method));
					}
				}
			}
			return factories;
		} catch (Throwable e) {
			throw JinException.create(e);
		}
	}

	// The package is looked up through the container's class loader, in folders (file:) and in
	// jars (jar:).
	private static void findClasses(Jin jin, String packageName, Set<Class<?>> result) throws Exception {
		// For example "org.beldevia.jin.scan" becomes "org/beldevia/jin/scan", the form that
		// resource lookup expects.
		String path = packageName.replace('.', '/');
		for (URL url : jin.classLoader().getResources(path)) {
			if ("file".equals(url.getProtocol())) {
				findClasses(jin, new File(url.toURI()), packageName, result);
			} else if ("jar".equals(url.getProtocol())) {
				JarURLConnection connection = (JarURLConnection) url.openConnection();
				// Without this the JarFile may be a cached instance shared with other connections,
				// and closing it below would affect them.
				connection.setUseCaches(false);
				try (JarFile jar = connection.getJarFile()) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String entry = entries.nextElement().getName();
						// The prefix also matches subpackages, and the suffix skips directory
						// entries: "org/beldevia/jin/jarred/JarFactories.class" becomes
						// "org.beldevia.jin.jarred.JarFactories".
						if (entry.startsWith(path + "/") && entry.endsWith(CLASS_SUFFIX)) {
							String className = entry.substring(0, entry.length() - CLASS_SUFFIX.length());
							result.add(jin.classLoader().getClass(className.replace('/', '.')));
						}
					}
				}
			} else {
				throw JinException.create("Can't read package %s from %s", packageName, url);
			}
		}
	}

	private static void findClasses(Jin jin, File folder, String packageName, Set<Class<?>> result) throws JinException {
		// listFiles gives null when the path is not a folder or can't be read, and such a folder
		// adds nothing.
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				findClasses(jin, file, packageName + "." + name, result);
			} else if (name.endsWith(CLASS_SUFFIX)) {
				result.add(jin.classLoader().getClass(packageName + "." + name.substring(0, name.length() - CLASS_SUFFIX.length())));
			}
		}
	}
}
