package com.belsanex.framework.memcached.driver.schooner.memcached;

import java.io.IOException;
import java.io.InputStream;

/**
 * Converts java objects to and from their stream form.
 */
public interface TransCoder {

    /**
     * Deserializes bytes.
     *
     * @return deserialized object
     * @throws IOException on IO errors.
     */
    public Object decode(final InputStream in)
            throws IOException;


    /**
     * Serializes objects.
     * @throws IOException on IO errors.
     */
    public int encode(final SockOutputStream out, final Object o)
            throws IOException;

}
