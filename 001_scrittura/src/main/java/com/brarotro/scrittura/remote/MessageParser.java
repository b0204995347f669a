/*
 * Turns a message string into a map, signalling failure with MessageException.
 */
package com.brarotro.scrittura.remote;

import java.util.Map;

public interface MessageParser
{
   public Map parseMessage(String msg) throws MessageException;
}
