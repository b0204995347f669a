package com.brarotro.scrittura.proddef;

/**
 * Class which specifically handles Parser exceptions.
 */
public class ParserException extends Exception {
    /**
     * Thrown for unexpected or malformed elements in the product definition tree.
     */
    public ParserException() {
	super();
    }
    public ParserException(String msg) {
	super(msg);
    }
}
