/*
 * Request wrapper that returns the request it is given, unchanged.
 */
package com.belsanex.framework.am;

import javax.servlet.http.HttpServletRequest;

public class DefaultRequestWrapper implements IRequestWrapper
{
    @Override
    public HttpServletRequest wrapRequest(HttpServletRequest request)
    {
        return request;
    }
}
