package com.drabenix.xml.types;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An xs:dateTime value, such as <code>2024-03-01T12:30:00.250+01:00</code>.
 */
public class XSDateTime extends TypedValue {
	private static final DatatypeFactory FACTORY;
	static {
		try {
			FACTORY = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final long m_dateTime;

	/**
	 * Parses the text of an xs:dateTime. A value without a time zone is taken in the time zone
	 * of this JVM.
	 *
	 * @param lexicalValue the text; surrounding white space is ignored.
	 * @throws IllegalArgumentException if the text is not an xs:dateTime.
	 */
	public XSDateTime(String lexicalValue) {
		super(lexicalValue);
		XMLGregorianCalendar calendar = FACTORY.newXMLGregorianCalendar(lexicalValue.trim());
		if (calendar.getXMLSchemaType() != DatatypeConstants.DATETIME) {
			throw new IllegalArgumentException("not an xs:dateTime: " + lexicalValue);
		}
		m_dateTime = calendar.toGregorianCalendar().getTimeInMillis();
	}

	/**
	 * @return the point in time, in milliseconds since 1970-01-01T00:00:00Z.
	 */
	public long getDateTime() {
		return m_dateTime;
	}
}
