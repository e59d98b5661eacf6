/*
 * Tests factories read from xml resources. One file must yield a Server whose constructor
 * arguments, fields, setters, calls, nested objects and callbacks match the asserted values.
 * Malformed or unreadable files must fail the build with a JinException.
 */
package org.beldevia.jin;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.beldevia.jin.impl.JinBuilder;
import org.junit.jupiter.api.Test;

class JinLoaderXmlTest {
	public static class Repository {
	}

	public static class Endpoint {
		private int port;
		private boolean open;

		public void open() {
			open = true;
		}
	}

	public static class Server {
		private static Server built;
		private final String host;
		private final int timeout;
		private List<String> tags;
		private int port;
		private Map<String, Integer> limits;
		private double[] weights;
		private Repository repository;
		private Endpoint endpoint;
		private Endpoint backup;
		private final List<String> aliases = new ArrayList<>();
		private int connectTimeout;
		private boolean connectSecure;
		private boolean started;
		private boolean stopped;

		public Server(String host, int timeout) {
			this.host = host;
			this.timeout = timeout;
			built = this;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public void setWeights(double[] weights) {
			this.weights = weights;
		}

		public void addAlias(String alias) {
			aliases.add(alias);
		}

		public void connect(int timeout, boolean secure) {
			connectTimeout = timeout;
			connectSecure = secure;
		}

		private void start() {
			started = true;
		}

		private void stop() {
			stopped = true;
		}
	}

	/**
	 * Names are looked up under /xml/ on the test class path, and a missing one yields null.
	 */
	private static URL xml(String name) {
		return JinLoaderXmlTest.class.getResource("/xml/" + name);
	}

	@Test
	void buildsConfiguredObjectsFromXml() {
		Server.built = null;
		Jin jin = JinBuilder.NEW().addXml(xml("server.xml")).build();
		// built is read before anything asks for the server, so the server is expected to be
		// created during build().
		Server server = Server.built;
		assertNotNull(server);
		assertSame(server, jin.singleton("server"));
		assertEquals("localhost", server.host);
		assertEquals(30, server.timeout);
		assertEquals(List.of("a", "b"), server.tags);
		assertEquals(8080, server.port);
		assertEquals(Map.of("max", 10), server.limits);
		assertArrayEquals(new double[]{0.5}, server.weights);
		assertSame(jin.singleton("repository"), server.repository);
		assertNotNull(server.repository);
		// aliases has no setter and is filled by addAlias, so a value here shows that this method
		// was called.
		assertEquals(List.of("main"), server.aliases);
		// connect takes two arguments, so these values show a call that passed both a timeout and
		// a flag.
		assertEquals(5, server.connectTimeout);
		assertTrue(server.connectSecure);
		assertEquals(9090, server.endpoint.port);
		assertTrue(server.endpoint.open);
		assertEquals(9091, server.backup.port);
		assertTrue(server.started);
		// Closing runs the private stop method as the server's close callback.
		jin.close();
		assertTrue(server.stopped);
	}

	@Test
	void refusesCallWithoutNameEmptyClassAndUnreadableFile() throws Exception {
		JinException call = assertThrows(JinException.class, () -> JinBuilder.NEW().addXml(xml("call-without-name.xml")).build());
		// The messages are compared exactly, so changing their text breaks this test.
		assertEquals("Method name can't be empty", call.getMessage());
		JinException empty = assertThrows(JinException.class, () -> JinBuilder.NEW().addXml(xml("empty-class.xml")).build());
		assertEquals("Class name can't be empty or null", empty.getMessage());
		assertThrows(JinException.class, () -> JinBuilder.NEW().addXml(new URL("file:/no/such/jin.xml")).build());
	}
}
