package com.drabenix.tlapi.handler;

import com.drabenix.error.TLException;

/**
 * The exception thrown by TL Server API when TL Server failed to perform the given task.
 */
@SuppressWarnings("serial")
public class ServerException extends TLException {

	private String m_message;
	private Exception m_exception;

	/**
	 * An Exception constructor.
	 * 
	 * @param exception
	 *            the caused exception.
	 */
	public ServerException(final Exception exception) {
		super(exception);
		m_exception = exception;
	}

	/**
	 * An Exception constructor.
	 * 
	 * @param code
	 *            the formatted exception code.
	 * @param message
	 *            the unformatted exception message.
	 */
	public ServerException(final String code, String message) {
		super(code);
		// The code goes to the superclass, while the message is kept here for getMessage.
		m_message = message;
	}

	/**
	 * An Exception constructor.
	 * 
	 * @param code
	 *            the formatted exception code.
	 * @param exception
	 *            the caused exception.
	 */
	public ServerException(final String code, final Exception exception) {
		super(code, exception);
		m_exception = exception;
	}

	/**
	 * Returns a string containing a concise, human readable description of the
	 * exception with embedded argument values.
	 * 
	 * @return a string.
	 * 
	 */
	@Override
	public String getMessage(final String locale) {
		// A message given at construction takes precedence over the superclass message.
		return m_message != null ? m_message : super.getMessage(locale);
	}

	/**
	 * Returns a string containing a concise, human readable description of the
	 * exception with embedded argument values.
	 * 
	 * @return a string.
	 * 
	 */
	@Override
	public String getMessage() {
		return m_message != null ? m_message : super.getMessage();
	}

	/**
	 * Returns a string containing a concise, human readable description of the
	 * exception with unembedded argument values.
	 * 
	 * @param locale
	 *            specifies the language code, country code and variant name
	 * @return a string.
	 * 
	 */
	@Override
	public String getUnformatedMessage(final String locale) {
		String message = null;
		if (m_message != null) {
			String code = getCode();
			int searchCode = m_message.indexOf(code);
			if (searchCode >= 0) {
				// When the stored message contains the code, the text after the code and four more
				// characters is returned. This matches the "[code] - message" layout, where "] - "
				// is four characters. If the code is absent, null is returned.
				message = m_message.substring(searchCode + code.length() + 4);
			}
		} else if (m_exception != null) {
			message = m_exception.getMessage();
		} else {
			message = super.getUnformatedMessage(locale);
		}
		return message;
	}

}
