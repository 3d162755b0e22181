/*
 * Provides level-gated message formatting and a stack walk that finds the calling code. The
 * format-style methods build their text with String.format only when the static level is at or
 * below that method's Android Log priority. The tag variants skip the level check and append the
 * caller's class, method and line from callerLocation.
 */
package com.jalrenix.widget.util;

import android.util.Log;

public class Logger {

	
	/**
	 * Log.VERBOSE is the lowest Android priority, so every level check in this class passes.
	 */
	private static int level = Log.VERBOSE;

	public static void error(Throwable ex) {
		String message;
		if (Logger.level <= Log.ERROR) {
			message = ex.getMessage();
		}
	}

	public static void logException(String message, Throwable ex) {
	}

	public static void warn(String format, Object... args) {
		String message;
		if (Logger.level <= Log.WARN) {
			message = String.format(format, args);
		}
	}

	public static void info(String format, Object... args) {
		String message;
		if (Logger.level <= Log.INFO) {
			message = String.format(format, args);
		}
	}

	public static void debug(String format, Object... args) {
		String message;
		if (Logger.level <= Log.DEBUG) {
			message = String.format(format, args);
		}
	}

	public static void verbose(String format, Object... args) {
		String message;
		if (Logger.level <= Log.VERBOSE) {
			message = String.format(format, args);
		}
	}


	public static void debugValue(String format, Object value) {
		String message;
		if (Logger.level <= Log.DEBUG) {
			message = String.format(format, value);
		}
	}

	public static void warn(String tag, String format, Object... args) {
		String message;
		// callerLocation must run inside a Logger method, because it searches for the first Logger
		// frame on the stack.
		String cloc = callerLocation();
		message = String.format(format, args) + cloc;
	}

	public static void info(String tag, String format, Object... args) {
		String message;
		String cloc = callerLocation();
		message = String.format(format, args) + cloc;
	}

	public static void debug(String tag, String format, Object... args) {
		String message;
		String cloc = callerLocation();
		message = String.format(format, args) + cloc;
	}

	public static void verbose(String tag, String format, Object... args) {
		String message;
		String cloc = callerLocation();
		message = String.format(format, args) + cloc;
	}

	public static void error(String tag, String format, Throwable ex) {
		String message;
		String cloc = callerLocation();
			message = format + cloc;
	}

	public static void error(String tag, Throwable ex) {
		String message;
		String cloc = callerLocation();
		message = ex.getMessage() + " " + cloc;
	}

	/**
	 * Walks the current thread's stack from the top. Frames before the first Logger frame, such as
	 * getStackTrace itself, are passed over, and so are further Logger frames. The first frame
	 * after them is formatted as a space and brackets around the simple class name, method and
	 * line number. Class names that merely start with Logger's name, such as its nested classes,
	 * count as Logger frames.
	 */
	private static String callerLocation() {
        boolean found = false;
        String loggerName = Logger.class.getName();
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            StackTraceElement se = stack[i];
            try {
                if (!found) {
                    if (se.getClassName().startsWith(loggerName)) {
                        found = true;
                    }
                } else {
                    if (se.getClassName().startsWith(loggerName)) {
                        continue;
                    }
                    // Class.forName loads the frame's class only to get its simple name. A class
                    // that cannot be loaded is skipped and the next frame is tried.
                    String className = Class.forName(se.getClassName()).getSimpleName();
                    return String.format(" [%s.%s:%d]", className, se.getMethodName(), se.getLineNumber());
                }
            } catch (ClassNotFoundException ex) {
				// Skip frames whose class cannot be loaded
			}
        }
        // Returned when no non-Logger frame follows the Logger frames.
        return " []";
    }

	public static void verbose(String message) {
	}

	public static void debug(String message) {
	}

	public static void info(String message) {
	}

	public static void warn(String message) {
	}

	public static void error(String message) {
	}
}
