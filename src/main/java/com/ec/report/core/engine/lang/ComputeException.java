/*
 * An EngineException subtype that carries only a message string.
 */
package com.ec.report.core.engine.lang;

import com.ec.report.core.engine.EngineException;

public class ComputeException extends EngineException{

	private static final long serialVersionUID = 1L;
	
	public ComputeException(String message){
		super(message);
	}

}
