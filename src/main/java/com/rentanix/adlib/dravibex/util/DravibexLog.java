/*
 * Static logging helpers: each of the five level methods builds a "Class::method::line::message"
 * string whenever LogUtil has its debug or trace flag on, and all five share one tag builder.
 * buildTag joins three separate caller lookups. Each lookup catches its own exception and falls
 * back to its own EXCEPTION_ placeholder, so one failed part does not spoil the other two.
 */
package com.rentanix.adlib.dravibex.util;

import com.rentanix.adlib.util.LogUtil;

public final class DravibexLog {
    public static String tag = "DravibexAgent";

    public static final void logTrace(final String message) {
        // 로그 메시지를 만들기만 하고 출력하지는 않는다
        if (LogUtil.getInstance().debugEnabled || LogUtil.getInstance().traceEnabled) {
            // Either flag enables every level alike. With both flags off, buildTag and its stack
            // lookups are skipped entirely.
            String builder = buildTag()
                    + "::"
                    + message;
        }
    }

    public static final void logDebug(final String message) {
        // 로그 메시지를 만들기만 하고 출력하지는 않는다
        if (LogUtil.getInstance().debugEnabled || LogUtil.getInstance().traceEnabled) {
            String builder = buildTag()
                    + "::"
                    + message;
        }
    }

    public static final void logInfo(final String message) {
        // 로그 메시지를 만들기만 하고 출력하지는 않는다
        if (LogUtil.getInstance().debugEnabled || LogUtil.getInstance().traceEnabled) {
            String builder = buildTag()
                    + "::"
                    + message;
        }
    }

    public static final void logWarn(final String message) {
        // 로그 메시지를 만들기만 하고 출력하지는 않는다
        if (LogUtil.getInstance().debugEnabled || LogUtil.getInstance().traceEnabled) {
            String builder = buildTag()
                    + "::"
                    + message;
        }
    }

    public static final void logError(final String message) {
        // 로그 메시지를 만들기만 하고 출력하지는 않는다
        if (LogUtil.getInstance().debugEnabled || LogUtil.getInstance().traceEnabled) {
            String builder = buildTag()
                    + "::"
                    + message;
        }
    }

    /**
     * Produces "Class::method::line", for example "ViewDravibex::start::42". A failed lookup puts
     * that part's EXCEPTION_ placeholder in its place.
     */
    private static final String buildTag() {
        return callerClassName()
                + "::"
                + callerMethodName()
                + "::"
                + callerLineNumber();
    }

    // 스택의 5번째 항목이 로그를 호출한 쪽이다
    private static final String callerClassName() {
        String result = "EXCEPTION_CLASSNAME";
        try {
            String fullClassName = Thread.currentThread().getStackTrace()[5].getClassName();
            // Keeps the text after the last dot, so
            // "com.rentanix.adlib.dravibex.view.ViewDravibex" becomes "ViewDravibex". A name with
            // no dot gives lastIndexOf -1, so the substring starts at 0 and keeps the whole name.
            result = fullClassName.substring(fullClassName.lastIndexOf(".") + 1, fullClassName.length());
        } catch (Exception e) {
            // A failure, such as a stack with fewer than six frames, is printed and the
            // placeholder is returned.
            e.printStackTrace();
        }

        return result;
    }

    private static final String callerMethodName() {
        String result = "EXCEPTION_METHODNAME";
        try {
            result = Thread.currentThread().getStackTrace()[5].getMethodName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static final String callerLineNumber() {
        String result = "EXCEPTION_LINE";
        try {
            result = String.valueOf(Thread.currentThread().getStackTrace()[5].getLineNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
