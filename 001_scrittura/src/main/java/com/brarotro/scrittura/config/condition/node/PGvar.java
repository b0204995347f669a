/*
 * Empty abstract Node subclass with nothing declared in its body.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PGvar extends Node
{}
