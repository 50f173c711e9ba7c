/*
 * Checked root exception of the framework, built from a message and a cause.
 */
package com.tellelio.core.exception;

/**
 * 框架受检异常基类
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
