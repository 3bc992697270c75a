/*
 * Writes an action result that is already a JSONObject straight to the response as UTF-8
 * application/json, with no class binding.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IResponseMapping;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponseMapping implements IResponseMapping {

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
	}
	
    @Override
    public void generateResponse(Object obj, HttpServletRequest request, HttpServletResponse response,ServletContext servletContext, IActionProxy proxy) throws ServletException, IOException {

        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");

        PrintWriter w = response.getWriter();
        // The result must be a JSONObject or null; any other type fails this cast with a
        // ClassCastException.
        JSONObject json = (JSONObject) obj;
        // A null result leaves the headers set and the body empty.
        if (json != null) {
            try {
                json.write(w);
            } catch (JSONException e) {
                throw new ServletException("Unable to write JSON response", e);
            }
        }
        // The writer is closed after writing, and also when the result is null.
        w.close();
    }
	
}
