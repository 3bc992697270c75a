/*
 * Copies every entry of a Map into a new Properties object, which is returned; the source map is
 * left unchanged.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import java.util.Map;
import java.util.Properties;

public class MapToPropertiesConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        Map<String, String> map = (Map<String, String>) from;
        Properties props = new Properties();
        props.putAll(map);
        return props;
    }

}
