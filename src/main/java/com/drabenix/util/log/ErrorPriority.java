package com.drabenix.util.log;

/**
 * How serious a reported problem is.
 */
public enum ErrorPriority {
	/** The work goes on; the problem is reported only. */
	WARNING,
	/** The work cannot go on. */
	ERROR
}
