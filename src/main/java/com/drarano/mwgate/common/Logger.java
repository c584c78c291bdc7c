/*
 * Prints timestamped INFO and ERROR lines to standard output through one shared instance; both
 * methods are synchronized because the shared SimpleDateFormat is not thread-safe.
 */
package com.drarano.mwgate.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志,输出到标准输出
 */
public class Logger {
	private static final Logger singleton = new Logger();
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static Logger getSingleton() {
		return singleton;
	}

	public synchronized void info(String msg) {
		System.out.println(sdf.format(new Date()) + " [INFO] " + msg);
	}

	public synchronized void error(Exception e, String msg) {
		System.out.println(sdf.format(new Date()) + " [ERROR] " + msg);
		e.printStackTrace(System.out);
	}
}
