/*
 * Reads each given xml file into JinFactoryConfigurable.Spec objects and creates one factory per
 * spec, in file order and then in document order. Only direct children of the root named factory
 * become specs. Their attributes fill the spec, and their children are read by readChildren and
 * readNode, which call each other once per level of nesting. A missing attribute becomes null.
 */
package org.beldevia.jin.impl;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinException;
import org.beldevia.jin.JinFactoryInterface;
import org.beldevia.jin.impl.JinFactoryConfigurable.Spec;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Создает фабрики по xml файлам, каждый элемент factory описывает одну
 * JinFactoryConfigurable.Spec
 */
public class JinLoaderXml {
	public static Collection<JinFactoryInterface<?>> loadFactories(Jin jin, Collection<URL> xmlUrls) throws JinException {
		List<JinFactoryInterface<?>> factories = new ArrayList<>();
		for (URL url : xmlUrls) {
			for (Spec spec : readSpecs(url)) {
				factories.add(JinFactoryConfigurable.create(jin, spec));
			}
		}
		return factories;
	}

	private static List<Spec> readSpecs(URL url) throws JinException {
		// The stream is closed even when parsing fails, and any failure, a missing file included,
		// comes back as a JinException that names the url.
		try (InputStream stream = url.openStream()) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
			List<Spec> specs = new ArrayList<>();
			for (Element element : children(root)) {
				if (!"factory".equals(element.getTagName())) {
					continue;
				}
				Spec spec = new Spec();
				spec.targetClass = attribute(element, "class");
				spec.name = attribute(element, "name");
				// Without the attribute, lazy keeps whatever default Spec gives it.
				if (element.hasAttribute("lazy")) {
					spec.lazy = Boolean.parseBoolean(element.getAttribute("lazy"));
				}
				spec.init = attribute(element, "init");
				spec.close = attribute(element, "close");

				// The factory holds the same children as a node, entries aside.
				Spec.Node node = readChildren(element, new Spec.Arg());
				spec.args = node.args;
				spec.fields = node.fields;
				spec.calls = node.calls;
				spec.properties = node.properties;
				specs.add(spec);
			}
			return specs;
		} catch (Throwable e) {
			throw JinException.create(e, "Can't read xml %s", url);
		}
	}

	private static <N extends Spec.Node> N readChildren(Element element, N node) {
		for (Element item : children(element)) {
			// Tags other than these five are skipped, and each known tag goes through readNode, so
			// it may hold its own children at any depth.
			switch (item.getTagName()) {
				case "arg":
					node.args.add(readNode(item, new Spec.Arg()));
					break;
				case "field": {
					Spec.Field field = readNode(item, new Spec.Field());
					field.name = attribute(item, "name");
					node.fields.add(field);
					break;
				}
				case "property": {
					Spec.Property property = readNode(item, new Spec.Property());
					property.name = attribute(item, "name");
					node.properties.add(property);
					break;
				}
				case "call": {
					Spec.Call call = readNode(item, new Spec.Call());
					call.name = attribute(item, "name");
					node.calls.add(call);
					break;
				}
				case "entry": {
					Spec.Entry entry = readNode(item, new Spec.Entry());
					entry.key = attribute(item, "key");
					node.entries.add(entry);
					break;
				}
				default:
					break;
			}
		}
		return node;
	}

	private static <N extends Spec.Node> N readNode(Element element, N node) {
		node.targetClass = attribute(element, "class");
		node.value = attribute(element, "value");
		node.ref = attribute(element, "ref");
		node.componentType = attribute(element, "componentType");
		return readChildren(element, node);
	}

	/**
	 * DOM's getAttribute returns an empty string for a missing attribute, so returning null keeps
	 * an absent attribute apart from an explicitly empty one.
	 */
	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static List<Element> children(Element element) {
		List<Element> result = new ArrayList<>();
		// Only element nodes are kept, so whitespace text and xml comments between tags are
		// skipped.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
