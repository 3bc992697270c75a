/*
 * Gives access to a managed object, its type, and whether it is a singleton.
 */
package com.belsanex.framework.am;

public interface IObjectProxy
{
    Object getObject();

    Class<?> getObjectType();

    boolean isSingleton();
}
