/*
 * Splits a lowercased Content-Type value into primary type, subtype, type/subtype, and the text
 * after the first ';' past the slash. Parameters become a map in the constructor when asked for.
 * Otherwise they are parsed on the first hasParameter or getParamter call, where a ParseException
 * is swallowed and the map stays null or partly filled. getMimeType gives the type/subtype string
 * statically.
 */
package com.belsanex.framework.http;

import com.belsanex.ParseException;

import java.util.HashMap;
import java.util.Map;

public class ContentTypeTokenizer {
	public String primaryType;
	public String subType;
	public String mimeType;
	public String parameterPart;
	public Map<String, String> parameters;
	
	private boolean parameterParsed;
	
	private void parseParameters() throws ParseException {
		parameterParsed = true;
		String[] params = parameterPart.split(";");
		parameters = new HashMap<String, String>();
		for(String param: params) {
			// '=' alone splits to nothing and throws, as do two '=' signs; 'a' and 'a=' both map a
			// to an empty string.
			String[] pair = param.split("=");
			if(pair.length == 0 || pair.length > 2) {
				throw new ParseException();
			} 
			if(pair.length == 1) {
				parameters.put(pair[0].trim().toLowerCase(), "");
			} else { 
				// Values keep the constructor's lowercasing: charset=UTF-8 is stored as utf-8.
				parameters.put(pair[0].trim().toLowerCase(), pair[1].trim());
			}
		}
	}
	
	public ContentTypeTokenizer(String contentType, boolean parseParameter) throws ParseException {
		contentType = contentType.toLowerCase();
		int divPos = contentType.indexOf('/');
		// The slash must follow at least one character; '/html' or 'text' throws.
		if(divPos > 0) {
			primaryType = contentType.substring(0, divPos);
			int parameterStart = contentType.indexOf(';', divPos);
			if(parameterStart >= 0) {
				subType = contentType.substring(divPos + 1, parameterStart).trim();
				mimeType = contentType.substring(0, parameterStart).trim();
				parameterPart = contentType.substring(parameterStart + 1);
				if(parseParameter) {
					parseParameters();
				}
			} else { 
				subType = contentType.substring(divPos + 1).trim();
				mimeType = contentType.trim();
				parameterParsed = true;
			}
		} else {
			throw new ParseException();
		}
	}

	public static String getMimeType(String contentType) {
		contentType = contentType.toLowerCase();
		int divPos = contentType.indexOf('/');
		if(divPos > 0) {
			int parameterStart = contentType.indexOf(';', divPos);
			if(parameterStart >= 0) {
				return contentType.substring(0, parameterStart).trim();
			} else { 
				// Here the input returns untrimmed, unlike the constructor's mimeType, and no
				// slash gives an empty string instead of an exception.
				return contentType;
			}
		} else {
			return "";
		}
	}

	private void prepareParameters() {
		if(!parameterParsed) {
			try {
				parseParameters();
			} catch (ParseException e) {
			}
			parameterParsed = true;
		}
	}

	/**
	 * Keys were lowercased, so a mixed-case name never matches.
	 */
	public boolean hasParameter(String paramName) {
		prepareParameters();
		if(parameters == null) 
			return false;
		return parameters.containsKey(paramName); 
	}
	
	public String getParamter(String paramName) {
		prepareParameters();
		if(parameters == null) 
			return null;
		return parameters.get(paramName); 
	}

	public String getPrimaryType() {
		return primaryType;
	}

	public String getSubType() {
		return subType;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
}
