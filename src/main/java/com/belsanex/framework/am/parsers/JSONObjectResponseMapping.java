/*
 * Serializes the action result with JSONHelper and writes it as a UTF-8 JSON body, optionally
 * wrapped in a JSONP call. bind prepares the serializer and reads the @JSONP parameter name from
 * the class. At response time the callback name comes from that request parameter, and a name that
 * fails the identifier check falls back to plain JSON.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IResponseMapping;
import com.belsanex.framework.json.JSONHelper;
import com.belsanex.framework.json.annotation.JSONP;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectResponseMapping implements IResponseMapping {

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
		JSONHelper.buildSerializer(clazz);
		JSONP jsonp = clazz.getAnnotation(JSONP.class);
		if (jsonp != null) {
			this.jsonpParam = jsonp.param();
			if (this.jsonpParam.isEmpty()) {
				// An empty param() counts as no JSONP, so only a non-empty name enables wrapping.
				this.jsonpParam = null;
			}
		}
	}

	@Override
	public void generateResponse(Object obj, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext, IActionProxy proxy)
			throws ServletException, IOException {

        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");

        PrintWriter w = response.getWriter();
        JSONObject json;
        try {
            // Any failure while converting the result is wrapped as "write JSON failed".
            json = JSONHelper.writeObject(obj);
        } catch (Exception e1) {
            throw new ServletException("write JSON failed", e1);
        }
        // When writeObject returns null, the headers are still set but the body stays empty.
        if (json != null) {
            try {
            	String jsonpCallback = null;
            	if (jsonpParam != null) {
            		jsonpCallback = request.getParameter(jsonpParam);
            	}
            	// only plain identifier callbacks are echoed back into the script
            	if (jsonpCallback != null && !jsonpCallback.matches("[A-Za-z0-9_$.]+")) {
            		jsonpCallback = null;
            	}
            	if (jsonpCallback != null) {
            		// Example: with @JSONP(param = "cb") and request cb=handle, the body is
            		// handle({...});.
            		w.write(jsonpCallback + "(");
            		json.write(w);
            		w.write(");");
            	} else {
            		json.write(w);
            	}
            } catch (JSONException e) {
                throw new ServletException("write JSON failed", e);
            }
        }
        // The writer is closed on the success path, after the body is written.
        w.close();
	}
	     
	private String jsonpParam;
};
