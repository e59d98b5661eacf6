/*
 * Builds a container from example/jin.xml and from the JinFactory methods of this class, asks it
 * for a Greeter singleton and prints the values placed in its fields. The try block closes the
 * container when main finishes.
 */
package example;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinClose;
import org.beldevia.jin.JinFactory;
import org.beldevia.jin.JinInject;
import org.beldevia.jin.impl.JinBuilder;

/**
 * Пример: контейнер из example/jin.xml и из методов этого класса с аннотацией JinFactory.
 * Запускается из корня проекта.
 */
public class Example {
	public static class Mailer {
		private final String host;
		private int port;
		private List<String> recipients;

		public Mailer(String host) {
			this.host = host;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public void stop() {
			System.out.println("mailer " + host + " stopped");
		}
	}

	public static class Greeter {
		@JinInject(name = "greeting")
		private String greeting;
		@JinInject(name = "mailer")
		private Mailer mailer;

		@JinClose
		public void close() {
			System.out.println("greeter closed");
		}
	}

	/**
	 * The name matches the one Greeter's greeting field asks for, so that field receives this
	 * string.
	 */
	@JinFactory(name = "greeting")
	public static String greeting() {
		return "Hello from a @JinFactory method";
	}

	public static void main(String[] args) throws Exception {
		// Path.of resolves against the working directory, so if the program starts elsewhere the
		// file is not found.
		URL xml = Path.of("example/jin.xml").toUri().toURL();
		try (Jin jin = JinBuilder.NEW().addXml(xml).addClass(Example.class).build()) {
			Greeter greeter = jin.singleton(Greeter.class);
			System.out.println("greeting: " + greeter.greeting);
			System.out.println("mailer from xml: " + greeter.mailer.host + ":" + greeter.mailer.port + " to " + greeter.mailer.recipients);
		}
	}
}
