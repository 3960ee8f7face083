/*
 * Checked exception that carries a message key, optional String.format parameters and a free data
 * string instead of ready text. getMessage turns the key into text on each call, using the
 * exception message resource fetched when the instance is created.
 */
package com.raldavo.fm.exception;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

public class FMApplicationException extends Exception {

	private String data;
	private String key;
	private Object[] parameters;

	ResourceLocator exceptionMessageResource = MessageResourceFactory
			.getExceptionMessageResource();

	public FMApplicationException(String key) {
		this.key = key;
	}

	public FMApplicationException(String data, String key, Object[] parameters) {

		this(key, parameters);
		this.data = data;
	}

	public FMApplicationException(String data, String key) {
		this.key = key;
		this.data = data;
	}

	public FMApplicationException(String key, Object[] parameters) {
		this.key = key;
		this.parameters = parameters;
	}

	/**
	 * Parameters are applied only when present, so a key whose text has placeholders but no
	 * parameters is returned unformatted.
	 */
	@Override
	public String getMessage() {
		String originalMessage = exceptionMessageResource.getMessage(key);
		if (parameters != null && parameters.length > 0) {
			originalMessage = String.format(originalMessage, parameters);
		}

		return originalMessage;
	}

	public String getData() {
		return data;
	}

	public String getKey() {
		return key;
	}

	public Object[] getParameters() {
		return parameters;
	}

}
