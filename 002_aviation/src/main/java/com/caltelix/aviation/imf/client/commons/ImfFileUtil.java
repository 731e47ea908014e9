/*
 * Stores and reads back, per service type, the time of the last heartbeat save, as one timestamp
 * file per type under APP_USER_HOME/HB_TIMESTAMP_FILE_DIR. saveHbTimeStamp takes the type from the
 * message's ServiceType element, while loadHbTimeStamp names the file after the enum constant. The
 * two therefore use the same file when the element holds the constant's name.
 */
package com.caltelix.aviation.imf.client.commons;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfFileUtil {

	private static final String DATEFORMAT = "yyyyMMddHHmmssZ";
	private static final Logger logger = LoggerFactory.getLogger(ImfFileUtil.class);
	
	public static void saveHbTimeStamp(String msg) {
		String serviceType = StringUtils.substringBetween(msg,
				"<ServiceType>", "</ServiceType>");
		String dir = ImfConfUtil.getUserHome()
				+ File.separator
				+ ImfConfUtil.getHbTimeStampDir();
		File file = new File(dir
				+ File.separator
				+ serviceType);
		try {
			// Writes only when the canonical parent of the target is exactly the configured
			// directory; a type that contains separators or ".." resolves elsewhere and is
			// refused.
			File baseDir = new File(dir).getCanonicalFile();
			if (!baseDir.equals(file.getCanonicalFile().getParentFile())) {
				logger.error("invalid service type in heartbeat message, time stamp not saved.");
				return;
			}
			FileUtils.writeStringToFile(file, new SimpleDateFormat(
					DATEFORMAT).format(new Date()));
			logger.debug("saving {} time stamp into file, name is {}.",serviceType,file.getAbsolutePath());
		} catch (IOException e) {
			logger.error("save heartbeat time stamp failed.", e);
		}
	}

	public static Date loadHbTimeStamp(ImfServiceType serviceType)
			throws ParseException {
		File file = new File(ImfConfUtil.getUserHome()
				+ File.separator
				+ ImfConfUtil.getHbTimeStampDir()
				+ File.separator
				+ serviceType.name());
		try {
			logger.debug("loading {} time stamp from file, name is {}.",serviceType,file.getAbsolutePath());
			// A missing or unreadable file is logged and gives null, while text that does not
			// match the format throws ParseException to the caller.
			String dateStr = FileUtils.readFileToString(file
					.getCanonicalFile());
			return new SimpleDateFormat(DATEFORMAT).parse(dateStr);
		} catch (IOException e) {
			logger.error("get heartbeat time stamp failed.", e);
		}
		return null;
	}
}
