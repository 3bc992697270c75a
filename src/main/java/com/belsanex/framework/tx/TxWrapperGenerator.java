/*
 * wrap ignores both of its arguments and returns null for any class.
 */
package com.belsanex.framework.tx;

import java.lang.reflect.Constructor;

public class TxWrapperGenerator {
    
    static public <T> Class<? extends T> wrap(Class<T> clazz, Constructor<T> constructor) {
        return null;
    }
}
