/*
 * Unchecked exception of the framework carrying only a message, thrown for example by DateUtil on
 * an unknown time unit.
 */
package com.tellelio.core.exception;

/**
 * 框架运行时异常基类
 */
public class BaseRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseRuntimeException(String message) {
		super(message);
	}
}
