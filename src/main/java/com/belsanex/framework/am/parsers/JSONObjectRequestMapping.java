/*
 * Reads the whole request body as JSON text, parses it into a JSONObject, optionally passes it
 * through a filter, and builds an instance of the bound class with JSONHelper. Any non-null
 * Content-Type triggers the read, whatever its value; with no Content-Type the method returns null
 * without touching the body. bind must run first to set the target class.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IRequestMapping;
import com.belsanex.framework.am.validator.ValidationFailedException;
import com.belsanex.framework.json.IJSONObjectFilter;
import com.belsanex.framework.json.JSONHelper;

import java.io.Reader;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectRequestMapping implements IRequestMapping {

    @Override
    public void bind(Class<?> clazz, ActionMappingManager am) {
        objectClass = clazz;
        JSONHelper.buildSerializer(clazz);
    }
    
    /**
     * Optional; while the filter is null, the parsed object is used as is.
     */
    public void setFilter(IJSONObjectFilter filter) {
    	this.filter = filter;
    }

    @Override
    public Object parseRequest(HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext, IActionProxy proxy)
            throws Exception {
        String contentType = request.getContentType();

        String json = null;
        if (contentType != null) {
            Reader reader = null;
            try {
                reader = request.getReader();
                StringBuffer sb = new StringBuffer();

                int ch;
                // Reads one character at a time until read returns -1, so the whole body is
                // buffered before parsing.
                while ( (ch=reader.read())>=0 ) {
                    sb.append((char)ch);
                }
                json = sb.toString();
                JSONObject jsonObject = new JSONObject(json);
                if (filter != null) {
                	// The filter may return a different object, and that object is the one
                	// converted.
                	jsonObject = filter.filterJSONObject(jsonObject);
                }
                
            	return JSONHelper.readObject(objectClass, jsonObject);

            } catch (JSONException e) {
                // The raw body text is included in the message. For failures before the body is
                // read, json is still null, so the message ends in "null".
                throw new ServletException("JSON Error " + json, e);
            } catch (ValidationFailedException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException("JSON Serialization Error " + json,
                        e);
            } finally {
                // Runs on every path, including the return and each throw, so the reader is always
                // closed once it was obtained.
                if (reader != null) {
                    reader.close();
                }

            }
        } else {
            return null;
        }
    }

    private Class<?> objectClass;
    private IJSONObjectFilter filter;

}
