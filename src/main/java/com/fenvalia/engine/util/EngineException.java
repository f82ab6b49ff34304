/*
 * Checked exception that carries a message about an engine error.
 */
package com.fenvalia.engine.util;

public class EngineException extends Exception {

	public EngineException(String detailMessage) {
		super(detailMessage);
	}

}
