/*
 * Creates a servlet port for a given servlet base path.
 */
package com.belsanex.framework.am;

public interface IServletPortProvider
{
    IServletPort createServletPort(String servletBasePath);
}
