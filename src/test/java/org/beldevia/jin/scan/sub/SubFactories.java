/*
 * Supplies the factory named sub, which is found only when the scan enters subpackages.
 */
package org.beldevia.jin.scan.sub;

import org.beldevia.jin.JinFactory;

public class SubFactories {
	@JinFactory(name = "sub")
	public static String sub() {
		return "sub";
	}
}
