/*
 * Checked failure raised while registering a class. The callers in TaggedSerialization wrap it in
 * IOException. toString returns only the stored message, which is empty when the exception was
 * built without one.
 */
package com.belsanex.io;

public class TypeRegisterionException extends Exception {
    private static final long serialVersionUID = 1L;
    
    protected String message;

    public TypeRegisterionException(String msg, Throwable e) {
        super(msg, e);
        this.message = msg;
    }

    public TypeRegisterionException(Throwable e) {
        super(e);
        this.message = "";
    }

    public TypeRegisterionException(String msg) {
        super(msg);
        this.message = msg;
    }

    public TypeRegisterionException() {
        super();
        this.message = "";
    }


    @Override
    public String toString() {
        return this.message;
    }
}
