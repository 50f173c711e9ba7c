/*
 * Checked exception that carries an error code next to the message, so callers can tell failures
 * apart by getCode, as the tests do with MQEC0001.
 */
package com.tellelio.core.exception;

/**
 * 带错误码的业务操作异常
 */
public class ActionException extends BaseException {

	private static final long serialVersionUID = 1L;

	/**
	 * 错误码
	 */
	private final String code;

	public ActionException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
