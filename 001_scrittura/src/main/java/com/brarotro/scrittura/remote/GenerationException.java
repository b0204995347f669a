/*
 * Checked exception that carries only a message; it has no no-argument constructor.
 */
package com.brarotro.scrittura.remote;

public class GenerationException extends Exception
{

	public GenerationException(String msg)
	{
		super(msg);
	}
}
