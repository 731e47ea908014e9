/*
 * Checks message XML against the imf_client.xsd schema, which is located through Commons
 * Configuration, and checks service types against the list in EsbConfig. The schema and one shared
 * Validator are built lazily by init on the first validate call. The volatile initialized flag
 * lets later calls skip the synchronized init. The shared Validator is used under its own lock so
 * that concurrent callers take turns. validate either returns true or logs the cause and throws
 * ImfClientMessageValidationException. The two response checks are plain substring tests on the
 * raw text.
 */
package com.caltelix.aviation.esb.client.message;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ImfMessageValidator {
  // 用于创建Schema的工厂类
  private static SchemaFactory factory = null;
  //模式文件位置
  private static URL url = null;
  //模式
  private static Schema schema = null;
  //验证器
  private static Validator validator = null;
  //日志记录器
  private static final Logger logger = LoggerFactory.getLogger(ImfMessageValidator.class);
  //初始化标识
  private static volatile boolean initialized = false;
  //所有的服务
  private static List<String> services = null;

  /**
   * 初始化
   * @throws ImfClientMessageValidationException 初始化发生异常
   */
  private static synchronized void init() throws ImfClientMessageValidationException {
    //已经初始化
    if (initialized) {
      // The flag is checked again inside the lock, so threads that waited on init do not build a
      // second schema.
      return;
    }
    //实例化工厂
    factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    //定位模式文件
    url = ConfigurationUtils.locate("imf_client.xsd");
    
    try {
      //实例化模式
      schema = factory.newSchema(url);
    } catch (SAXException e) {
      logger.error("ImfMessageValidator init failed.", e.getMessage());
      // initialized stays false, so the next validate call tries to load the schema again.
      throw new ImfClientMessageValidationException(e);
    }
    //创建验证器
    validator = schema.newValidator();
    try {
      //禁止校验消息时加载外部DTD和模式
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    } catch (SAXException e) {
      logger.warn("ImfMessageValidator external access restriction not supported.", e);
    }
    //修改初始化标识
    initialized = true;
  }

  /**
   * 校验消息
   * @param xml xml串
   * @return 校验结果
   * @throws ImfClientMessageValidationException 校验过程中发生异常
   */
  public static boolean validate(String xml) throws ImfClientMessageValidationException {
    //如果未初始化，先初始化
    if (!initialized) {
      init();
    }
    Reader reader = new StringReader(xml);
    Source source = new StreamSource(reader);

    try {
      synchronized(validator){
        validator.validate(source);
      }

      return true;
    } catch (SAXException ex) {
      logger.error("validate failed, the message is " + xml, ex);
      throw new ImfClientMessageValidationException("validate failed.", ex);
    } catch (IOException ie) {
      logger.error("validate failed, the message is " + xml, ie);
      throw new ImfClientMessageValidationException("validate failed.", ie);
    } catch (Exception e) {
      logger.error("validate failed, the message is " + xml, e);
      throw new ImfClientMessageValidationException("validate failed.", e);
    }
  }

  /**
   * 判断服务是否可用
   * @param serviceType 服务
   * @return 校验结果
   * @throws ImfClientInvalidServiceTypeException 校验过程中发生异常
   */
  public static boolean validateServiceType(ImfServiceType serviceType) throws ImfClientInvalidServiceTypeException {
    // The list is reread from EsbConfig on every call, and the type is matched by its enum
    // constant name; a null list and a missing name throw the same exception.
    services = EsbConfig.getAvailableServices();
    if (services == null) {
      throw new ImfClientInvalidServiceTypeException("validate failed, for there is no available services configed in the configuration file.");
    }
    if (!services.contains(serviceType.name())) {
      throw new ImfClientInvalidServiceTypeException("validate failed, for there is no available services configed in the configuration file.");
    }
    return true;
  }
  
  /**
   * 判断消息是否为反馈消息
   * @param msg 消息字符串
   * @return 判断结果
   */
  public static boolean isSuccessResponse(String msg) {
    // Any occurrence of this exact tag text counts, wherever it appears; StringUtils.contains
    // gives false for a null message.
    return StringUtils.contains(msg, "<UpdateStatus>Success</UpdateStatus>");
    
  }
  
  /**
   * 判断消息是否为反馈为失败消息
   * @param msg 消息字符串
   * @return 判断结果
   */
  public static boolean isFailureResponse(String msg) {
    return StringUtils.contains(msg, "<SystemException>");
  }
  
}
