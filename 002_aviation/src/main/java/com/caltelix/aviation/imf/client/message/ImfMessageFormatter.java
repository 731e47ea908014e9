/*
 * format writes the input through an identity Transformer with indenting switched on and returns
 * the text written. getFormatter is not synchronized itself; it is reached only from the
 * synchronized format, which keeps the single cached transformer to one caller at a time.
 */
package com.caltelix.aviation.imf.client.message;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Pretty-prints XML with an identity transform; the transformer is built once and reused for every
 * later call, one call at a time.
 */
public class ImfMessageFormatter {
  private static TransformerFactory tFactory = TransformerFactory.newInstance();
  private static Transformer formatter = null;

  private static Transformer getFormatter() throws TransformerConfigurationException {
    if (formatter != null) {
      return formatter;
    }
    // The factory attributes must be set before newTransformer below, because they apply to the
    // transformers the factory creates afterwards.
    try {
      //禁止加载外部DTD和样式表
      tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
    } catch (IllegalArgumentException e) {
      //实现不支持该属性时保持默认设置
    }
    formatter = tFactory.newTransformer();
    // "yes" adds line breaks between elements; how far each line is indented is left to the
    // implementation.
    formatter.setOutputProperty("indent", "yes");
    return formatter;
  }
  /**
   * 格式化xml字符串
   * @param xml 原始字符串
   * @return 格式化后的字符串
   */
  public static synchronized String format(String xml) {
    Source xmlInput = new StreamSource(new StringReader(xml));
    StringWriter stringWriter = new StringWriter();
    StreamResult xmlOutput = new StreamResult(stringWriter);
    try {
      getFormatter().transform(xmlInput, xmlOutput);
    } catch (Exception e) {
      // When parsing or transforming fails, for example on text that is not well-formed XML, the
      // caller gets back the original string unchanged.
      return xml;
    }
    return xmlOutput.getWriter().toString();
  }

}
