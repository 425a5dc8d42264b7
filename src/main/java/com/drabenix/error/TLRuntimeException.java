package com.drabenix.error;

/**
 * The unchecked counterpart of TLException. It is not a TLException, so a catch of
 * TLException does not catch it.
 */
@SuppressWarnings("serial")
public class TLRuntimeException extends RuntimeException {
}
