/*
 * Tests the container that JinBuilder builds: the plain and synchronized kinds, and injection of
 * new and singleton objects into private, inherited, named and non-singleton fields. It also
 * covers the order of init and close callbacks, hand-made factories being registered, looked up
 * and replaced, and how the class loader resolves names.
 */
package org.beldevia.jin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.beldevia.jin.impl.JinBuilder;
import org.beldevia.jin.impl.JinClassLoaderImpl;
import org.beldevia.jin.impl.JinFactoryDefault;
import org.beldevia.jin.impl.JinFactorySynchronized;
import org.beldevia.jin.impl.JinImpl;
import org.beldevia.jin.impl.JinImplSynchronized;
import org.junit.jupiter.api.Test;

class JinBuilderTest {
	public static class Dependency {
	}

	/**
	 * Base carries a private injected field, so the tests can check that fields declared in a
	 * superclass are injected too.
	 */
	public static class Base {
		@JinInject
		private Dependency inherited;
	}

	public static class Service extends Base {
		@JinInject
		private Dependency own;
		@JinInject(name = "named")
		private Dependency named;
		@JinInject(singleton = false)
		private Dependency fresh;
	}

	public static class Lifecycle {
		@JinInject
		private Dependency dependency;
		private Dependency seenAtInit;
		private boolean closed;

		@JinInit
		private void init() {
			seenAtInit = dependency;
		}

		@JinClose
		private void shutdown() {
			closed = true;
		}
	}

	/**
	 * created is static and shared across tests, so a test that counts instances must reset it
	 * first.
	 */
	public static class Resource implements AutoCloseable {
		private static int created;
		private boolean closed;

		public Resource() {
			created++;
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	@Test
	void buildsPlainOrSynchronizedContainerThatFindsItself() {
		Jin basic = JinBuilder.NEW().type(JinBuilder.Type.BASIC).build();
		assertInstanceOf(JinImpl.class, basic);
		assertSame(basic, basic.singleton(Jin.class));

		// Without a type, the builder produces the synchronized container.
		Jin synced = JinBuilder.NEW().build();
		assertInstanceOf(JinImplSynchronized.class, synced);
		assertSame(synced, synced.singleton(Jin.class));
	}

	@Test
	void givesNewInjectedInstancesAndOneSingleton() {
		Jin jin = JinBuilder.NEW().build();
		// instance makes a new Service on each call, while its injected fields still receive the
		// shared Dependency singleton.
		Service first = jin.instance(Service.class);
		Service second = jin.instance(Service.class);
		assertNotSame(first, second);
		assertNotNull(first.own);
		assertSame(first.own, second.own);
		// With false, the object comes back with its injected fields left unset.
		assertNull(jin.instance(Service.class, false).own);
		assertSame(jin.singleton(Service.class), jin.singleton(Service.class));
	}

	@Test
	void injectsPrivateInheritedNamedAndFreshFields() {
		Jin jin = JinBuilder.NEW().build();
		Service service = new Service();
		jin.inject(service);
		assertSame(jin.singleton(Dependency.class), service.own);
		assertSame(service.own, ((Base) service).inherited);
		assertSame(jin.singleton(Dependency.class, "named"), service.named);
		assertNotSame(service.own, service.named);
		// singleton = false gives this field a new Dependency rather than the shared one.
		assertNotNull(service.fresh);
		assertNotSame(service.own, service.fresh);
	}

	@Test
	void runsInitAfterInjectionAndClosesSingletons() {
		Jin jin = JinBuilder.NEW().build();
		Lifecycle lifecycle = jin.singleton(Lifecycle.class);
		Resource resource = jin.singleton(Resource.class);
		// The init method saw the injected field, so injection ran before init.
		assertSame(lifecycle.dependency, lifecycle.seenAtInit);
		assertNotNull(lifecycle.seenAtInit);
		// Closing calls the JinClose method of Lifecycle and the AutoCloseable close of Resource,
		// both of them singletons.
		jin.close();
		assertTrue(lifecycle.closed);
		assertTrue(resource.closed);
	}

	@Test
	void registersAndFindsHandMadeFactories() {
		Jin jin = JinBuilder.NEW().type(JinBuilder.Type.BASIC).build();
		Resource.created = 0;
		// The last argument false makes this factory eager: Resource is built once, when the
		// factory is registered.
		jin.factory(new JinFactoryDefault<>(jin, Resource.class, "eager", false));
		assertEquals(1, Resource.created);

		// An empty name gives the unnamed factory. The lookups below reach it by type alone, and
		// reach the named one by type and name or by name alone.
		JinFactoryDefault<Dependency> plain = new JinFactoryDefault<>(jin, Dependency.class, "", true);
		JinFactoryDefault<Dependency> named = new JinFactoryDefault<>(jin, Dependency.class, "first", true);
		jin.factories(List.of(plain, named));
		assertSame(plain, jin.factory(Dependency.class));
		assertSame(named, jin.factory(Dependency.class, "first"));
		assertSame(named, jin.factory("first"));
		assertNotSame(jin.instance("first"), jin.instance("first"));
		assertSame(jin.singleton("first"), jin.singleton("first"));
		assertSame(named.singleton(), jin.singleton("first"));
		// Unknown names yield null rather than an exception.
		assertNull(jin.singleton("unknown"));
		assertNull(jin.instance("unknown"));

		// Registering the same class and name again replaces the earlier factory.
		JinFactoryDefault<Dependency> replaced = new JinFactoryDefault<>(jin, Dependency.class, "first", true);
		jin.factory(replaced);
		assertSame(replaced, jin.factory("first"));
	}

	@Test
	void synchronizedContainerWrapsItsFactories() {
		Jin jin = JinBuilder.NEW().build();
		JinFactoryInterface<Dependency> factory = jin.factory(Dependency.class);
		assertInstanceOf(JinFactorySynchronized.class, factory);
		assertInstanceOf(JinFactoryDefault.class, JinFactorySynchronized.unwrap(factory));
		assertSame(jin.singleton(Dependency.class), factory.singleton());
	}

	@Test
	void classLoaderFindsPrimitivesAndClassesAndRejectsOthers() {
		JinClassLoader loader = new JinClassLoaderImpl();
		// The primitive name int resolves to int.class, while an empty name fails just as a
		// missing class does.
		assertSame(int.class, loader.getClass("int"));
		assertSame(String.class, loader.getClass("java.lang.String"));
		assertThrows(JinException.class, () -> loader.getClass(""));
		assertThrows(JinException.class, () -> loader.getClass("org.beldevia.jin.NoSuchClass"));
	}
}
