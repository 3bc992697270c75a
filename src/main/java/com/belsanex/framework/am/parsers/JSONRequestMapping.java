/*
 * Returns the request body as a raw JSONObject without binding it to any class, so bind does
 * nothing. Parsing happens only when the MIME type extracted by ContentTypeTokenizer equals
 * application/json, compared case-insensitively; any other type, and a missing Content-Type,
 * yields null.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IRequestMapping;
import com.belsanex.framework.http.ContentTypeTokenizer;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONRequestMapping implements IRequestMapping {

    @Override
    public void bind(Class<?> clazz, ActionMappingManager am) {
    }

    @Override
    public Object parseRequest(HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext, IActionProxy proxy)
            throws IOException, ServletException {
        String contentType = request.getContentType();

        if (contentType != null
                && ContentTypeTokenizer.getMimeType(contentType)
                        .compareToIgnoreCase("application/json") == 0) {
            Reader reader = null;
            try {
                reader = request.getReader();
                // JSONTokener reads straight from the body reader, and syntax errors are wrapped
                // as "JSON Error".
                JSONObject jsonObject = new JSONObject(new JSONTokener(reader));
                return jsonObject;

            } catch (JSONException e) {
                throw new ServletException("JSON Error", e);
            } finally {
                // The reader is closed whether parsing succeeds or throws.
                if (reader != null) {
                    reader.close();
                }

            }
        } else {
            return null;
        }
    }

}
