/*
 * Thin static front for XLog under a per-call tag. Each level has a plain overload and a varargs
 * overload. Java prefers the non-varargs method, so d(tag, "100%") binds to the plain one and is
 * never formatted. Likewise e(tag, msg, throwable) binds to the Throwable overload and keeps the
 * stack trace. When a format and its arguments don't match, the message is still logged with the
 * arguments appended instead of throwing.
 */
package com.pellera.common.utils;

import com.elvishew.xlog.XLog;

import java.util.IllegalFormatException;

/**
 * App logger: every line goes through XLog, so each printer LmtApplication registers (file, UDP,
 * logcat) gets it. A message is formatted only when arguments are given, because many messages
 * carry a literal '%'.
 */
public class MyLog {

    public static void d(String tag, String msg) {
        XLog.tag(tag).d(msg);
    }

    public static void d(String tag, String format, Object... args) {
        XLog.tag(tag).d(format(format, args));
    }

    public static void i(String tag, String msg) {
        XLog.tag(tag).i(msg);
    }

    public static void i(String tag, String format, Object... args) {
        XLog.tag(tag).i(format(format, args));
    }

    public static void w(String tag, String msg) {
        XLog.tag(tag).w(msg);
    }

    public static void w(String tag, String format, Object... args) {
        XLog.tag(tag).w(format(format, args));
    }

    public static void e(String tag, String msg) {
        XLog.tag(tag).e(msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        XLog.tag(tag).e(msg, tr);
    }

    public static void e(String tag, String format, Object... args) {
        XLog.tag(tag).e(format(format, args));
    }

    private static String format(String format, Object... args) {
        // An explicit empty or null array lands here and the text is returned untouched, so a
        // stray '%' cannot throw.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(format);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}
