package org.beldevia.jin;

import java.lang.reflect.InvocationTargetException;

/**
 * Исключение для все ошибок Jin
 */
public class JinException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Создает новое исключение с форматированием
	 *
	 * @param message строка с ошибкой и параметрами создания
	 * @param args    аргументы для сообщения
	 * @see String#format(String, Object...)
	 */
	public static JinException create(String message, Object... args) {
		// The message is a String.format pattern, so a literal percent sign must be written as %%
		// or formatting itself throws.
		return new JinException(String.format(message, args));
	}

	/**
	 * Создает новое исключение в котором хранится ошибка
	 *
	 * @param cause исходная ошибка
	 */
	public static JinException create(Throwable cause) {
		//Исключению не нужно дублироваться
		if (cause instanceof JinException) {
			// Returned as is, so repeated wrapping never nests one JinException inside another.
			return (JinException) cause;
		}
		//Реально исходной ошибкой является target
		if (cause instanceof InvocationTargetException) {
			// Reflection wraps whatever the invoked method threw. Unwrapping recursively makes a
			// JinException thrown inside a reflected call come back unchanged.
			InvocationTargetException ex = (InvocationTargetException) cause;
			return create(ex.getTargetException());
		}
		return new JinException(cause);
	}

	/**
	 * Создает новое исключение с форматированием и исходной ошибкой
	 *
	 * @param cause   исходная ошибка
	 * @param message строка с ошибкой и параметрами создания
	 * @param args    аргументы для сообщения
	 * @see String#format(String, Object...)
	 */
	public static JinException create(Throwable cause, String message, Object... args) {
		return new JinException(String.format(message, args), cause);
	}

	private JinException(String message) {
		super(message);
	}

	private JinException(String message, Throwable cause) {
		super(message, cause);
	}

	private JinException(Throwable cause) {
		super(cause);
	}

}
