package com.lidroid.xutils.exception;

/** Stand-in for xUtils' database failure. */
public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
