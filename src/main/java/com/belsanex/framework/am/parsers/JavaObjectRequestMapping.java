/*
 * Reads a single Java-serialized object from the request body and returns it. A NullObject marker
 * is mapped back to null, matching JavaObjectResponseMapping, which writes a NullObject when the
 * result is null.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.NullObject;
import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IRequestMapping;

import java.io.ObjectInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JavaObjectRequestMapping implements IRequestMapping {

    @Override
    public void bind(Class<?> clazz, ActionMappingManager am) {
    }

    @Override
    public Object parseRequest(HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext, IActionProxy proxy)
            throws Exception {
        // Only the first object in the stream is read; stream and class-resolution exceptions
        // propagate, since the method declares throws Exception.
        ObjectInputStream ois = new ObjectInputStream(request.getInputStream());
        Object o = ois.readObject();
        ois.close();
        // A NullObject marker becomes null, so the action sees the null that the sender meant.
        if (o instanceof NullObject) {
            return null;
        } else {
            return o;
        }
    }
}
