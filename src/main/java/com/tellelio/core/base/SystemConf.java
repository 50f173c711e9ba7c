/*
 * Spring component named systemConf that reads string settings from the container's Environment,
 * returning the given default when a key is absent.
 */
package com.tellelio.core.base;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 系统配置，取自 Spring 的 Environment
 */
@Component("systemConf")
public class SystemConf {

	@Autowired
	private Environment environment;

	public String getStringConfByKey(String key, String defaultValue) {
		return environment.getProperty(key, defaultValue);
	}
}
