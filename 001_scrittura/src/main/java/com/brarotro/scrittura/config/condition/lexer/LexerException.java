/*
 * A checked exception type whose only state is the message handed to Exception.
 */
package com.brarotro.scrittura.config.condition.lexer;

public class LexerException extends Exception
{
    public LexerException(String message)
    {
        super(message);
    }
}
