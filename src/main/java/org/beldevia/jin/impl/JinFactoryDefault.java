package org.beldevia.jin.impl;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinException;

/**
 * JinFactoryInterface implementation that suits most cases. It just creates an instance of the target class using default constructor. <br>
 * It will fail if there is no default constructor.
 *
 * @param <T>
 */
public class JinFactoryDefault<T> extends JinFactoryAbstract<T> {

	/**
	 * Construct a default JinFactoryInterface.
	 *
	 * @param jin
	 *            global repository
	 * @param targetClass
	 *            instance class
	 * @param name
	 *            instance name
	 * @param lazy
	 *            whether the singleton is created only on demand
	 */
	public JinFactoryDefault(Jin jin, Class<T> targetClass, String name, boolean lazy) throws JinException {
		super(jin, targetClass, name, lazy);
	}

	@Override
	protected T createInstance() throws JinException {
		// The empty argument array selects the no-argument constructor. Every call builds a new
		// object.
		return jin.classLoader().createInstance(targetClass, new Object[0]);
	}

}
