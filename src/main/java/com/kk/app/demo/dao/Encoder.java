/*
 * Declares one encode method turning an object into an encoded object, failing with
 * EncoderException.
 */
package com.kk.app.demo.dao;

public interface Encoder {
	Object encode(Object object)
			throws EncoderException;
}
