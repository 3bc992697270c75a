/*
 * Looks up an object by its ID, typed to the caller's expected type.
 */
package com.belsanex.framework.am;

public interface IObjectCollection
{
    <T> T get(String objectID);
}
