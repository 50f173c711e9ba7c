/*
 * String-to-string map of configuration elements; getElementValue is a plain lookup that returns
 * null for a missing name.
 */
package com.tellelio.core.data;

import java.util.HashMap;

/**
 * 配置元素集合
 */
public class DataMap extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public String getElementValue(String name) {
		return this.get(name);
	}
}
