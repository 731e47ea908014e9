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
	 * Formats the date at UTC+08:00, like the other conversions here; returns null for a null date.
	 */
	public static String formatDate(Date thedate, String format) {
		if (thedate != null) {

			ZonedDateTime zoneDateTime = thedate.toInstant().atZone(ZoneOffset.ofHours(8));
			DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);


			return zoneDateTime.format(dateTimeFormatter);
		}

		return null;
	}

	public static String formatNow(String format) {
		return formatDate(new Date(), format);
	}

	public static Date parseDate(String thedate, String formater) {
		// An offset in the text is applied; without one, the wall-clock fields are read at
		// UTC+08:00. The pattern needs both date and time fields.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formater).withZone(ZoneOffset.ofHours(8));
		return Date.from(Instant.from(formatter.parse(thedate)));
	}

	// Date 转 LocalDate 和 LocalDateTime：
	public static LocalDate toLocalDate(Date date) {
		Instant instant = date.toInstant();//An instantaneous point on the time-line.(时间线上的一个瞬时点。)
		ZoneId zone = ZoneOffset.ofHours(8);
		return instant.atZone(zone).toLocalDate();
	}

	public static LocalDateTime toLocalDateTime(Date date) {
		Instant instant = date.toInstant();
		ZoneId zone = ZoneOffset.ofHours(8);
		return instant.atZone(zone).toLocalDateTime();
	}

	// LocalDate、LocalDateTime 转换为 Date：
	public static Date toDate(LocalDateTime localDateTime) {
		ZoneId zone = ZoneOffset.ofHours(8);
		Instant instant = localDateTime.atZone(zone).toInstant();
		return Date.from(instant);
	}

	public static Date toDate(LocalDate localDate) {
		ZoneId zone = ZoneOffset.ofHours(8);
		// Midnight at +08:00, e.g. 2019-07-12 becomes 2019-07-11T16:00Z.
		Instant instant = localDate.atStartOfDay().atZone(zone).toInstant();
		return Date.from(instant);
	}

	public static ZonedDateTime toZonedDateTime(Date date) {
		return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}
	
	public static String getUUID() {
		UUID id = UUID.randomUUID();
		// Six hex digits allow 16^6 = 16,777,216 values, so repeats become likely after a few
		// thousand calls.
		return id.toString().replaceAll("-", "").substring(0, 6);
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
