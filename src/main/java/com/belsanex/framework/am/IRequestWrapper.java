/*
 * Lets a request be replaced, for example by a wrapper, before it is handled.
 */
package com.belsanex.framework.am;

import javax.servlet.http.HttpServletRequest;

public interface IRequestWrapper
{
    HttpServletRequest wrapRequest(HttpServletRequest request);
}
