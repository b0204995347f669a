package com.brarotro.scrittura.remote;

/**
 * Thrown when a variable value has been passed to ProductInstanceLocal not 
 * matching what should be passed, based on the internally authoritative
 * common reference ID for a ProductInstanceLocal that was created from a
 * ProductInstanceLocalHome
 */
public class CRIDMismatchException extends ValidationException
{
   public CRIDMismatchException()
   {
      super();
   }
   
   /**
    * Constructor method
    * 
    * @param msg a string to describe the situation that caused this exception to be 
    * thrown
    */
   public CRIDMismatchException(String msg)
   {
      super(msg);
   }
}
