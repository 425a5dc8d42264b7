/*
 * Stands in for the database server's connector (client side of its protocol): the indexes of the
 * query options, the same values as the option ids of the business-object API.
 */
package com.drabenix.connector.jca;

/**
 * Query option indexes.
 */
public interface QueryOptionConstants
{
	int CHARACTER_ENCODING = 0;
	int BINARY_ENCODING = 1;
	int VALIDATION_VERSION = 2;
	int ERROR_REPORT_LEVEL = 3;
	int NO_RESULT = 4;
	int XMLSPACE = 5;
	int XQUERY_FLAGGER = 6;
	int DECIMAL_SCALE = 7;
	int INBOUND_TRANSFORMATION = 8;
	int OUTBOUND_TRANSFORMATION = 9;
	int VALIDATION_MODE = 10;
	int BASE_URI = 11;
	int LOGGING_LEVEL = 12;
}
