/*
 * Checked exception that carries only a message, with no extra fields or cause.
 */
package com.welriria.androidsdk.util;

/**
 * 内购辅助类未初始化或另一个异步操作进行中时抛出
 */
public class IAPExceptionUtils extends Exception {

	public IAPExceptionUtils(String message) {
		super(message);
	}
}
