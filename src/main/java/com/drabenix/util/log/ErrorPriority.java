package com.drabenix.util.log;

/**
 * How serious a reported problem is.
 */
public enum ErrorPriority {
	/** The work cannot go on. */
	ERROR,
	/** The work goes on; the problem is only reported. */
	WARNING
}
