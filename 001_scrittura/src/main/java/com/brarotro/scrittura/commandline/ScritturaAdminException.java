package com.brarotro.scrittura.commandline;

import com.brarotro.scrittura.WrappedException;

/**
 * Checked admin error that carries a message and/or the cause it wraps.
 */
public class ScritturaAdminException extends com.brarotro.scrittura.WrappedException {

   /**
    * ScritturaAdminException constructor with message and throwable
    * @param msg  Error message.
    * @param t    Throwable cause initiating exception.
    */
    public ScritturaAdminException(String msg, Throwable t) {
        super(msg, t);
    }

   /**
    * ScritturaAdminException constructor with throwable
    * @param t    Throwable cause initiating exception.
    */
    public ScritturaAdminException(Throwable t) {
        super(t);
    }

   /**
    * Default constructor.
    */
    public ScritturaAdminException() {
        super();
    }

   /**
    * ScritturaAdminException constructor.
    * @param msg  Error message.
    */
    public ScritturaAdminException(String msg) {
        super(msg);
    }

}
