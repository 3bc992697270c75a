/*
 * Cloneable type that produces its copies through cloneObject rather than clone.
 */
package com.belsanex.framework.am;

public interface IPrototypePattern extends Cloneable
{
    Object cloneObject();
}
