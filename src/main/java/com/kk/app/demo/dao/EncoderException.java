package com.kk.app.demo.dao;

/** Thrown by an Encoder that cannot encode its input. */
public class EncoderException extends Exception {
	/**
	 * The message says why the input could not be encoded.
	 */
	public EncoderException(String message) {
		super(message);
	}
}
