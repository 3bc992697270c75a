/*
 * Converts one object into another; conversion may throw an exception.
 */
package com.belsanex.framework.am;

public interface IObjectConversion
{
    Object convertObject(Object object) throws Exception;
}
