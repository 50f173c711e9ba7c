/*
 * Date helpers: formatting a Date to the second and converting short duration strings into a
 * TimeUnit.
 */
package com.tellelio.core.util;

import com.tellelio.core.exception.BaseRuntimeException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 日期工具
 */
public final class DateUtil {

	/**
	 * @return yyyy-MM-dd HH:mm:ss 格式的时间
	 */
	public static String dateToStrLong(Date date) {
		// A new SimpleDateFormat per call, since one instance must not be shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * 把 "1s"、"5m"、"2h"、"1d" 这样的时长换算为给定单位
	 */
	public static long conversionTimeUnit(String time, TimeUnit unit) {
		String value = time.trim();
		// Everything before the last character must parse as a long. For example, "90m" asked in
		// SECONDS gives 90 and then 5400. An empty string fails in substring, and a bare "5" fails
		// in parseLong.
		long amount = Long.parseLong(value.substring(0, value.length() - 1));
		switch (value.charAt(value.length() - 1)) {
			case 's':
				// Converting to a coarser unit truncates, so "90s" asked in MINUTES returns 1.
				return unit.convert(amount, TimeUnit.SECONDS);
			case 'm':
				return unit.convert(amount, TimeUnit.MINUTES);
			case 'h':
				return unit.convert(amount, TimeUnit.HOURS);
			case 'd':
				return unit.convert(amount, TimeUnit.DAYS);
			default:
				throw new BaseRuntimeException("unknown time unit: " + time);
		}
	}
}
