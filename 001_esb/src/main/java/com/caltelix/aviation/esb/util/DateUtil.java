/*
 * Static helpers on the system clock: whole seconds elapsed since a date, and the current local
 * time in two string formats.
 */
package com.caltelix.aviation.esb.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具类
 */
public class DateUtil {

    /**
     * 从给定时间到现在经过的秒数
     */
    public static long getBwTimeScons(Date date) {
        // Integer division truncates toward zero, so 1999 ms gives 1 and a date in the future
        // gives a negative count.
        return (System.currentTimeMillis() - date.getTime()) / 1000;
    }

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * 当前时间，格式 yyyyMMddHHmmss
     */
    public static String getCurrentTimeYMDHMS() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
