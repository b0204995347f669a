/*
 * Checked exception for message handling, built with or without a message.
 */
package com.brarotro.scrittura.remote;

public class MessageException extends Exception
{
   public MessageException()
   {
      super();
   }
   
   public MessageException(String message)
   {
      super(message);
   }
}
