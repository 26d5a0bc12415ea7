/*
 * Converts between the flat XML messages of the WeChat API and maps. buildXML writes each entry as
 * one child of an xml root, in the map's iteration order. analysisXML reads the root's direct
 * child elements back into a map sorted by name, so callers get a stable key order.
 */
package com.cloud.boot.weixin.util;

import com.cloud.boot.util.logs.LogUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 微信接口的xml与map互转
 */
public class BindXML {

    /**
     * map转为<xml><key>value</key>...</xml>, 值原样写入
     */
    public static String buildXML(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Values are written via their toString with no escaping, so a value already wrapped
            // in CDATA passes through intact. A null value appears as the text null.
            sb.append("<").append(entry.getKey()).append(">").append(entry.getValue())
                    .append("</").append(entry.getKey()).append(">");
        }
        return sb.append("</xml>").toString();
    }

    /**
     * 解析<xml>下的一级节点, 无法解析时返回空map
     */
    public static SortedMap<String, Object> analysisXML(String text) {
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Text and whitespace nodes between elements are skipped. A nested element is
                // flattened into the combined text of its descendants.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // A repeated tag keeps only its last value.
                    map.put(node.getNodeName(), node.getTextContent());
                }
            }
        } catch (Exception e) {
            // Parse errors, including a null text, are only logged, and the caller gets whatever
            // map was built so far, normally an empty one.
            LogUtil.error("{}", e.getMessage());
        }
        return map;
    }
}
