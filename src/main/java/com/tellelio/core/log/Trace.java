/*
 * Thin logging front end over SLF4J: each call fetches the logger named by the type, so MESSAGE
 * and DATA entries go to separate loggers, and then forwards format and arguments at the chosen
 * level. The four shortcuts fix the level to 0, 1, 2 and 3.
 */
package com.tellelio.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工具：按日志类型交给 SLF4J 记录，格式中以 {} 为占位符
 */
public final class Trace {

	/**
	 * @param type 日志类型，即 SLF4J 的 logger 名
	 * @param level 1 普通，2 警告，3 失败，其余为调试
	 */
	public static void log(String type, int level, String format, Object... args) {
		Logger logger = LoggerFactory.getLogger(type);
		// Any level outside 1 to 3, such as the 0 from logDebug or a negative value, falls through
		// to debug.
		switch (level) {
			case 1:
				logger.info(format, args);
				break;
			case 2:
				logger.warn(format, args);
				break;
			case 3:
				logger.error(format, args);
				break;
			default:
				logger.debug(format, args);
				break;
		}
	}

	public static void logDebug(String type, String format, Object... args) {
		log(type, 0, format, args);
	}

	public static void logInfo(String type, String format, Object... args) {
		log(type, 1, format, args);
	}

	public static void logWarn(String type, String format, Object... args) {
		log(type, 2, format, args);
	}

	public static void logError(String type, String format, Object... args) {
		log(type, 3, format, args);
	}
}
