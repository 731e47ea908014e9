package com.caltelix.aviation.esb.client.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.UUID;

public class Utils {

	private Utils() {
	}

	/**
	 * Formats the date in the system default time zone; returns null for a null date.
	 */
	public static String formatDate(Date thedate, String format) {
		if (thedate != null) {

			// Uses the JVM default zone, unlike the fixed +08:00 conversions, so parse-then-format
			// gives back the same text only when that zone is +08:00.
			ZonedDateTime zoneDateTime = toZonedDateTime(thedate);
			DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);


			return zoneDateTime.format(dateTimeFormatter);
		}

		return null;
	}

	public static String formatNow(String format) {
		return formatDate(new Date(), format);
	}

	public static Date parseDate(String thedate, String formater) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formater);

		// Any offset in the text is never applied; the wall-clock fields are always read at
		// UTC+08:00, so the pattern needs both date and time fields.
		return toDate(LocalDateTime.parse(thedate, formatter));
	}

	// Date 转 LocalDate 和 LocalDateTime：
	public static LocalDate toLocalDate2(Date date) {
		Instant instant = date.toInstant();//An instantaneous point on the time-line.(时间线上的一个瞬时点。)
		ZoneId zone = ZoneOffset.ofHours(8);
		LocalDate localDate = instant.atZone(zone).toLocalDate();
		return localDate;
	}

	public static LocalDateTime toLocalDateTime2(Date date) {
		Instant instant = date.toInstant();
		ZoneId zone = ZoneOffset.ofHours(8);
		LocalDateTime localDateTime = instant.atZone(zone).toLocalDateTime();
		return localDateTime;
	}

	// LocalDate、LocalDateTime 转换为 Date：
	public static Date toDate(LocalDateTime localDateTime) {
		ZoneId zone = ZoneOffset.ofHours(8);
		Instant instant = localDateTime.atZone(zone).toInstant();
		Date date = Date.from(instant);
		return date;
	}

	public static Date toDate(LocalDate localDate) {
		ZoneId zone = ZoneOffset.ofHours(8);
		// Midnight at +08:00, e.g. 2019-07-12 becomes 2019-07-11T16:00Z.
		Instant instant = localDate.atStartOfDay().atZone(zone).toInstant();
		Date date = Date.from(instant);
		return date;
	}

	public static ZonedDateTime toZonedDateTime(Date date) {
		ZonedDateTime zonedDateTime=ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
		return zonedDateTime;
	}
	
	public static String getUUID() {
		UUID id = UUID.randomUUID();
		// Six hex digits allow 16^6 = 16,777,216 values, so repeats become likely after a few
		// thousand calls.
		String tmpid = id.toString().replaceAll("-", "").substring(0, 6);
		return tmpid;
	}
	
	public static void main(String[] args) {
		String d1=formatDate(new Date(),"yyyyMMddHHmmssZ");
		System.out.println(d1);
		
		String d2=formatDate(new Date(),"yyyyMMddHHmmss");
		System.out.println(d2);
	
		String d3=formatNow("yyyyMMddHHmmss");
		System.out.println(d3);
		System.out.println(parseDate("20190712115357+0800", "yyyyMMddHHmmssZ"));
	}
}
