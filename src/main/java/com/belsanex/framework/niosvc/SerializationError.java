/*
 * Unchecked exception that handleRecvEvent throws when the serializer reports a malformed packet
 * length; it is not declared on that method.
 */
package com.belsanex.framework.niosvc;

public class SerializationError extends RuntimeException {
	public SerializationError() {
	}

	public SerializationError(String msg) {
		super(msg);
	}

	public SerializationError(String msg, Throwable e) {
		super(msg, e);
	}

	public SerializationError(Throwable e) {
		super(e);
	}
	private static final long serialVersionUID = 1L;
}
