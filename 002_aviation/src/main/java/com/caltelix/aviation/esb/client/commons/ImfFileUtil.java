/*
 * Keeps one timestamp file per service type in the directory built from the custom user home and
 * the client timestamp directory setting. Each file is named after its service type and holds a
 * date in yyyyMMddHHmmssZ form. Timestamps are written from either the ServiceType element of a
 * raw message or from a Date with an enum constant. They are read back as a Date and deleted for
 * fixed type names.
 */
package com.caltelix.aviation.esb.client.commons;

import com.caltelix.aviation.esb.client.exception.ESBClientSsException;
import com.caltelix.aviation.esb.client.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfFileUtil {

	private static final String TIMESTAMP_PATTERN = "yyyyMMddHHmmssZ";

	private static final Logger logger = LoggerFactory.getLogger(ImfFileUtil.class);

	/*
	 * 保存时间戳
	 */
	public static void saveTimestampFromMessage(String msg) {
		// substringBetween returns null when either tag is missing.
		String serviceType = StringUtils.substringBetween(msg, "<ServiceType>", "</ServiceType>");
		File dir = new File(EsbConfig.getUserHome() + File.separator + EsbConfig.getTimestampDir());
		File file = new File(EsbConfig.getUserHome() + File.separator + EsbConfig.getTimestampDir() + File.separator + serviceType);
		try {
			// Rejects a service type that resolves outside the directory; for example '../x'
			// canonicalises to the parent directory and fails the prefix check, and nothing is
			// written.
			if (!isInsideDirectory(dir, file)) {
				logger.error("invalid service type {} for time stamp file.", serviceType);
				return;
			}
			// writeStringToFile creates missing parent directories and replaces any earlier
			// content.
			FileUtils.writeStringToFile(file, Utils.formatNow(TIMESTAMP_PATTERN));
			logger.debug("saving {} time stamp into file, name is {}.", serviceType, file.getAbsolutePath());
		} catch (IOException e) {
			logger.error("save heartbeat time stamp failed.", e);
		}
	}

	/*
	 * 文件是否在目录内
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// Canonical paths resolve '..' and links before the comparison. The trailing separator
		// stops a sibling such as /data/ts2/x from matching the base /data/ts.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	public static void saveTimestamp(Date timstamp, ImfServiceType serviceType) {
		// The file name is the enum constant name, e.g. FSS1, which is the same name that
		// loadTimestamp and removeTimestampFile use.
		File file = new File(EsbConfig.getUserHome() + File.separator + EsbConfig.getTimestampDir() + File.separator + serviceType.name());
		try {
			FileUtils.writeStringToFile(file, Utils.formatDate(timstamp, TIMESTAMP_PATTERN));
			logger.debug("saving {} time stamp into file, name is {}.", serviceType.name(), file.getAbsolutePath());
		} catch (IOException e) {
			logger.error("save heartbeat time stamp failed.", e);
		}
	}


	/*
	 * 加载时间戳
	 */
	public static Date loadTimestamp(ImfServiceType serviceType) throws ParseException {
		String supPath = EsbConfig.getUserHome() + File.separator + EsbConfig.getTimestampDir();
		logger.info("$$$$$$$$$$$$$file is " + supPath);
		File file = new File(supPath + File.separator + serviceType.name());
		logger.info("$$$$$$$$$$$$$file is " + file);
		try {
			// A missing file and a read error both give null; only a malformed date escapes, as
			// ParseException.
			if (!file.exists()) {
				return null;
			}
			logger.debug("loading {} time stamp from file, name is {}.", serviceType, file.getAbsolutePath());
			String dateStr = FileUtils.readFileToString(file.getCanonicalFile());
			return Utils.parseDate(dateStr, TIMESTAMP_PATTERN);
		} catch (IOException e) {
			logger.error("get heartbeat time stamp failed.", e);
		}
		return null;
	}


	public static String getTimestampDirectory() {
		String absolutePath = "";
		try {
			File file = new File(EsbConfig.getUserHome() + File.separator + EsbConfig.getTimestampDir());
			absolutePath = file.getAbsolutePath();
			// Collapses a '\.\' segment in a Windows-style path, e.g. C:\app\.\hb becomes
			// C:\app\hb; other paths are returned as getAbsolutePath gives them.
			if (null != absolutePath && absolutePath.contains("\\.\\")) {
				absolutePath = StringUtils.replace(absolutePath, "\\.\\", File.separator);
			}
			return absolutePath;
		} catch (Exception e) {
			logger.error("find timeStamp file direction " + absolutePath + " failed!");
			throw new ESBClientSsException("find timeStamp file direction " + absolutePath + " failed!");
		}
	}

	private static void removeTimestampFile(String typeName) {
		String fileName = "";
		try {
			fileName = getTimestampDirectory() + File.separator + typeName;
			File file = new File(fileName);
			// A missing file is not an error. A failed delete throws, and the outer catch rethrows
			// it as a new exception with the same message.
			if (file.exists()) {
				boolean isRmv = file.delete();
				if (!isRmv) {
					logger.error("remove timeStamp file " + fileName + " failed!");
					throw new ESBClientSsException("remove timeStamp file " + fileName + " failed!");
				} else {
					logger.info("the " + typeName + " timeStamp file " + fileName + " have removed");
				}
			}
		} catch (Exception e) {
			logger.error("remove timeStamp file " + fileName + " failed!");
			throw new ESBClientSsException("remove timeStamp file " + fileName + " failed!");
		}
	}

	public static void removeFss1Timestamp() {
		removeTimestampFile("FSS1");
	}

	public static void removeBss1Timestamp() {
		removeTimestampFile("BSS1");
	}

	public static void removeRss1Timestamp() {
		removeTimestampFile("RSS1");
	}

	public static void removeFusTimestamp() {
		removeTimestampFile("FUS");
	}
	
	
	/**
	 * When run directly, deletes one fixed file path and logs only when the delete succeeds.
	 */
	public static void main(String[] args) {
		File file = new File("D:\\workspace\\PEK_API\\com.caltelix.aviation.imf.client_2.2\\hb_timestamp\\RSS1");
		if (file.exists()) {
			boolean isRmv = file.delete();
			if(isRmv) {
				logger.info("remove is ok");
			}
		}
	}
}
