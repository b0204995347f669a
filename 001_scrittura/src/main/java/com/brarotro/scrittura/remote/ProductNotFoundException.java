package com.brarotro.scrittura.remote;

/**
 * This exception is thrown when the framework tries to create a product
 * instance and the product ID passed in does not match the product.
 */
public class ProductNotFoundException extends java.lang.RuntimeException {
	/**
	 * Private, so every instance carries a message.
	 */
	private ProductNotFoundException() {
		super();
	}
	/**
	 * @param s java.lang.String
	 */
	public ProductNotFoundException(String s) {
		// Unchecked exception, so callers are not forced to catch it.
		super(s);
	}
}
