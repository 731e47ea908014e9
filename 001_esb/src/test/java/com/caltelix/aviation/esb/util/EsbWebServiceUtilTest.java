/*
 * Checks that EsbWebServiceUtil.main prints the current time as yyyy-MM-dd HH:mm:ss followed by
 * one line break, by capturing System.out.
 */
package com.caltelix.aviation.esb.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class EsbWebServiceUtilTest {

    @Test
    public void mainPrintsTheCurrentTime() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured with autoflush, and finally restores the real stream even if main
        // throws.
        System.setOut(new PrintStream(printed, true));
        try {
            EsbWebServiceUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String today = new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
        // \R accepts any line break, so the check holds for each platform's println.
        assertTrue(printed.toString(), printed.toString().matches(today + "\\d\\d:\\d\\d:\\d\\d\\R"));
    }
}
