/*
 * Declares a byte-array encoding contract that narrows the generic object encoder.
 */
package com.kk.app.demo.dao;

public interface BinaryEncoder extends Encoder {
	byte[] encode(byte[] bytes)
			throws EncoderException;
}
