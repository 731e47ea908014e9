package com.caltelix.aviation.esb.client.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * JSON helpers for the replies of the ESB management service.
 */
public class JSONUtil {

	public static JSONObject toJSONObject(HttpEntity entity) throws IOException {
		return JSON.parseObject(EntityUtils.toString(entity, "UTF-8"));
	}

	/**
	 * Each element of a JSON array as JSON text (a string element as itself).
	 */
	public static List<String> toStringList(String json) {
		JSONArray array = JSON.parseArray(json);
		List<String> list = new ArrayList<>();
		for (Object item : array) {
			list.add(item instanceof String ? (String) item : JSON.toJSONString(item));
		}
		return list;
	}

	public static Map<String, Object> toMap(String json) {
		return JSON.parseObject(json);
	}
}
