/*
 * Empty abstract Node subclass; it serves as a type only.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PGlist extends Node
{}
