/*
 * Unchecked engine error that carries a message, such as a wrapped SQL error.
 */
package com.ec.report.core.engine;

public class EngineException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EngineException(String message) {
		super(message);
	}
}
