/*
 * Tests factories made from JinFactory methods: a static and an instance method in a class added
 * directly, with injected parameters and with init and close callbacks on the product. It also
 * tests classes found by package scan, both in a folder with a subpackage and inside a jar that is
 * compiled and written during the test.
 */
package org.beldevia.jin;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.beldevia.jin.impl.JinBuilder;
import org.beldevia.jin.impl.JinClassLoaderImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JinLoaderAnnotationTest {
	public static class Dependency {
	}

	public static class Greeting {
		public final Dependency shared;
		public final Dependency fresh;

		public Greeting(Dependency shared, Dependency fresh) {
			this.shared = shared;
			this.fresh = fresh;
		}
	}

	public static class Engine {
		private static Engine built;
		private boolean started;
		private boolean stopped;

		public Engine() {
			built = this;
		}

		private void start() {
			started = true;
		}

		private void stop() {
			stopped = true;
		}
	}

	public static class Factories {
		/**
		 * Each parameter is injected, and singleton = false gives fresh its own new Dependency.
		 */
		@JinFactory(name = "greeting")
		public static Greeting greeting(@JinInject Dependency shared, @JinInject(singleton = false) Dependency fresh) {
			return new Greeting(shared, fresh);
		}

		/**
		 * This method is not static, so the container needs a Factories instance to call it on.
		 * lazy = false builds the Engine during build(), and start and stop are private methods of
		 * Engine.
		 */
		@JinFactory(lazy = false, init = "start", close = "stop")
		public Engine engine() {
			return new Engine();
		}
	}

	@Test
	void addClassRegistersStaticAndInstanceFactoryMethods() {
		// built is static, so it is cleared before the build that sets it.
		Engine.built = null;
		Jin jin = JinBuilder.NEW().addClass(Factories.class).build();
		Engine engine = Engine.built;
		assertNotNull(engine);
		assertTrue(engine.started);
		assertSame(engine, jin.singleton(Engine.class));

		// A lookup by name alone returns Object, hence the cast.
		Greeting greeting = (Greeting) jin.singleton("greeting");
		assertSame(greeting, jin.singleton(Greeting.class, "greeting"));
		assertSame(jin.singleton(Dependency.class), greeting.shared);
		assertNotNull(greeting.fresh);
		assertNotSame(greeting.shared, greeting.fresh);

		jin.close();
		assertTrue(engine.stopped);
	}

	@Test
	void addPackageFindsClassesInFolderAndSubPackage() {
		Jin jin = JinBuilder.NEW().addPackage("org.beldevia.jin.scan").build();
		assertEquals("top", jin.singleton("top"));
		assertEquals("sub", jin.singleton("sub"));
	}

	@Test
	void addPackageFindsClassesInJar(@TempDir Path dir) throws Exception {
		// The class is compiled here so that it exists only in the jar and not on the test class
		// path.
		Path source = dir.resolve("JarFactories.java");
		Files.writeString(source, "package org.beldevia.jin.jarred;\n"
				+ "public class JarFactories {\n"
				+ "	@org.beldevia.jin.JinFactory(name = \"jarred\")\n"
				+ "	public static String jarred() { return \"from jar\"; }\n"
				+ "}\n");
		// The folder or jar that holds JinFactory serves as the class path for compiling the
		// annotated source.
		String classes = Path.of(JinFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", dir.toString(), source.toString()));

		Path jar = dir.resolve("factories.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("org/beldevia/jin/jarred/"));
			out.putNextEntry(new JarEntry("org/beldevia/jin/jarred/JarFactories.class"));
			out.write(Files.readAllBytes(dir.resolve("org/beldevia/jin/jarred/JarFactories.class")));
		}

		// The parent loader supplies JinFactory, so the scanned class's annotation is the same
		// type the scan checks for.
		try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, getClass().getClassLoader())) {
			// Package resources are looked up through this class loader, which is how the jar: URL
			// is found.
			Jin jin = JinBuilder.NEW().classLoader(new JinClassLoaderImpl(loader)).addPackage("org.beldevia.jin.jarred").build();
			assertEquals("from jar", jin.singleton("jarred"));
		}
	}
}
