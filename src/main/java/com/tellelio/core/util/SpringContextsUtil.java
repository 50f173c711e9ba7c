/*
 * Keeps the Spring ApplicationContext in a static field once the container calls
 * setApplicationContext on this component, so code outside the container can fetch beans by name
 * or type. Both getters need that call first; before it the field is null.
 */
package com.tellelio.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 保存 Spring 容器，供非托管代码按名称或类型取 bean
 */
@Component
public class SpringContextsUtil implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	public static Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	public static <T> T getBean(Class<T> type) {
		return applicationContext.getBean(type);
	}
}
