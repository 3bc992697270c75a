/*
 * Sends the action result as Java-serialized bytes with content type application/octet-stream;
 * JavaObjectRequestMapping reads the same form back.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.NullObject;
import com.belsanex.framework.SerializeHelper;
import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IResponseMapping;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JavaObjectResponseMapping implements IResponseMapping {

    @Override
    public void bind(Class<?> clazz, ActionMappingManager am) {
    }
    
    @Override
    public void generateResponse(Object obj, HttpServletRequest request, HttpServletResponse response,ServletContext servletContext, IActionProxy proxy) throws ServletException, IOException {

        response.setContentType("application/octet-stream");
        OutputStream outs = response.getOutputStream();

        // A null result is sent as a NullObject marker, so the receiver always has one object to
        // read; JavaObjectRequestMapping turns the marker back into null.
        if (obj == null) {
            outs.write(SerializeHelper.toByteArray(new NullObject()));
        } else {
            outs.write(SerializeHelper.toByteArray(obj));
        }

        // The stream is closed after the single write, so exactly one serialized object is sent
        // per response.
        outs.close();
    }
   
}
