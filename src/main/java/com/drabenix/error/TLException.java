package com.drabenix.error;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The checked base of the TL exceptions. An exception has a code and a message text, whose
 * placeholders {0}, {1}... are filled with the values given to setArguments. getMessage() gives
 * "[code] - text", followed by the cause's message in brackets when there is a cause.
 */
@SuppressWarnings("serial")
public class TLException extends Exception implements TLMessageEnabled {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d{1,4})\\}");

	private final String m_code;
	private final String m_text;
	private Object[] m_arguments;

	/**
	 * Wraps an exception, whose message becomes this one's.
	 */
	public TLException(final Exception exception) {
		this(null, null, exception);
	}

	/**
	 * @param code
	 *            the code, which also serves as the message.
	 */
	public TLException(final String code) {
		this(code, null, null);
	}

	public TLException(final String code, final Exception exception) {
		this(code, null, exception);
	}

	/**
	 * For the error classes: each gives its own code and message text.
	 */
	protected TLException(final String code, final String text, final Throwable cause) {
		super(code, cause);
		m_code = code;
		m_text = text;
	}

	public String getCode() {
		return m_code;
	}

	/**
	 * Sets the values that fill the placeholders {0}, {1}... of the message.
	 */
	public void setArguments(final Object... arguments) {
		m_arguments = arguments;
	}

	public TLMessageEnabled getTLException() {
		return this;
	}

	@Override
	public String getMessage() {
		return getMessage(null);
	}

	/**
	 * Returns the message with the argument values filled in. There is one language, so the
	 * locale is not used.
	 */
	public String getMessage(final String locale) {
		final String text = m_text != null ? "[" + m_code + "] - " + m_text : m_code;
		String message = text == null ? null : fill(text);
		final Throwable cause = getCause();
		if (cause != null && cause.getMessage() != null) {
			message = message == null ? cause.getMessage() : message + " (" + cause.getMessage() + ")";
		}
		return message;
	}

	/**
	 * Returns the message text with its placeholders not filled in.
	 */
	public String getUnformatedMessage(final String locale) {
		if (m_text != null || m_code != null) {
			return m_text != null ? m_text : m_code;
		}
		return getCause() != null ? getCause().getMessage() : null;
	}

	/**
	 * Fills each {n} with the n-th argument; a placeholder without an argument is dropped.
	 */
	private String fill(final String text) {
		final Matcher matcher = PLACEHOLDER.matcher(text);
		final StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			final int index = Integer.parseInt(matcher.group(1));
			final String value = m_arguments != null && index < m_arguments.length ? String.valueOf(m_arguments[index]) : "";
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(buffer);
		return buffer.toString().trim();
	}
}
