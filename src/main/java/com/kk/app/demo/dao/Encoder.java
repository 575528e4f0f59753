package com.kk.app.demo.dao;

/**
 * Generic encoding contract; implementations may reject unsupported input by throwing
 * EncoderException.
 */
public interface Encoder {
	public abstract Object encode(Object object)
			throws EncoderException;
}
