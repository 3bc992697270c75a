/*
 * Registers one conversion between two classes with the object manager: the three setters store
 * the source class, the target class and the conversion, then init, marked @Init, hands all three
 * to addConversion.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.annotation.Init;
import com.belsanex.framework.am.annotation.Inject;

public class RegisterConversion
{
    @Inject(id = ".")
    private ObjectManager objectManager;

    private Class<?> fromClass;

    private Class<?> toClass;

    private IObjectConversion conversion;

    public void setFromClass(Class<?> fromClass)
    {
        this.fromClass = fromClass;
    }

    public void setToClass(Class<?> toClass)
    {
        this.toClass = toClass;
    }

    public void setConversion(IObjectConversion conversion)
    {
        this.conversion = conversion;
    }

    @Init
    public void init()
    {
        objectManager.addConversion(fromClass, toClass, conversion);
        // Every reference is dropped after registration, so init works only once; a second call
        // would dereference the null manager.
        objectManager = null;
        fromClass = null;
        toClass = null;
        conversion = null;
    }
}
