package com.evvivex.logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 日志工具类：通过 log4j 记录日志
 */
public class Ulog {

    /**
     * With no argument, log4j names the logger after the calling class, so every entry is logged
     * under Ulog.
     */
    private static Logger logger = LogManager.getLogger();

    /**
     * 记录普通信息
     *
     * @param message
     */
    public static void info(String message) {
        logger.info(message);
    }

    /**
     * 记录错误信息
     *
     * @param message
     */
    public static void error(String message) {
        logger.error(message);
    }

    /**
     * 记录异常
     *
     * @param e
     */
    public static void error(Throwable e) {
        // The message may be null, but the stack trace is still logged.
        logger.error(e.getMessage(), e);
    }
}
