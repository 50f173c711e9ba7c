/*
 * Spring-based helpers that fill a bean from Properties and copy a message into a new object of
 * another type.
 */
package com.tellelio.adapter.mq.utils;

import java.util.Properties;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * 实体初始化工具
 */
public final class EntityInitUtil {

	/**
	 * 按属性名设置目标对象的属性，值按属性类型转换；properties 为 null 时不做改动
	 */
	public static void loadProperties(Object target, Properties properties) {
		if (properties != null) {
			PropertyAccessorFactory.forBeanPropertyAccess(target).setPropertyValues(properties);
		}
	}

	/**
	 * 把 MQ 的消息复制为给定类型的消息
	 */
	public static <T> T convertMessage(Object source, Class<T> type) {
		// The target type needs a no-argument constructor; copyProperties then copies matching
		// properties by name, as references.
		T target = BeanUtils.instantiateClass(type);
		BeanUtils.copyProperties(source, target);
		return target;
	}
}
