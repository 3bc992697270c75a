/*
 * Entry point that serves one HTTP request and response pair.
 */
package com.belsanex.framework.am;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IServletPort
{
    void service(HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
