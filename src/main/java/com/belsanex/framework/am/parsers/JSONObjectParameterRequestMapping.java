/*
 * Reads one named request parameter that holds JSON object text and turns it into an instance of
 * the bound class through JSONHelper. bind must run first to record the class and prepare its
 * serializer. A missing parameter yields null, unless a Required annotation was given, in which
 * case the annotation's value becomes the validation failure message.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.AssertionFailedException;
import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IRequestMapping;
import com.belsanex.framework.am.annotation.Required;
import com.belsanex.framework.am.validator.ValidationFailedException;
import com.belsanex.framework.json.JSONHelper;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONObjectParameterRequestMapping implements IRequestMapping {

    /**
     * required may be null, which makes the parameter optional; parameterName must not be null.
     */
    public JSONObjectParameterRequestMapping(String parameterName, Required required) {
        if (parameterName == null) {
            throw new AssertionFailedException("parameterName is null");
        }
        this.parameterName = parameterName;
        this.required = required;
    }

    @Override
    public void bind(Class<?> clazz, ActionMappingManager am) {
        objectClass = clazz;
        // Prepares JSONHelper for this class at bind time, before any request is parsed.
        JSONHelper.buildSerializer(clazz);
    }

    @Override
    public Object parseRequest(HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext, IActionProxy proxy)
            throws Exception {

        String jsonString = request.getParameter(parameterName);
        if (jsonString == null) {
            if (required != null) {
                // The Required annotation's value is used as the exception message.
                throw new ValidationFailedException(required.value());
            }
            return null;
        }

        try {
            // Malformed text raises JSONException, which is wrapped as "JSON Error". A
            // ValidationFailedException from readObject is rethrown unchanged, and any other
            // failure becomes "JSON Serialization Error".
            JSONObject jsonObject = new JSONObject(new JSONTokener(jsonString));
            return JSONHelper.readObject(objectClass, jsonObject);

        } catch (JSONException e) {
            throw new ServletException("JSON Error", e);
        } catch (ValidationFailedException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException("JSON Serialization Error", e);
        }
    }


    private Class<?> objectClass;
    private String parameterName;
    private Required required;

}
