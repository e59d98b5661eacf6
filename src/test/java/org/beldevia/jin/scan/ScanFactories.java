/*
 * Supplies the factory named top that the folder scan test expects.
 */
package org.beldevia.jin.scan;

import org.beldevia.jin.JinFactory;

public class ScanFactories {
	@JinFactory(name = "top")
	public static String top() {
		return "top";
	}
}
