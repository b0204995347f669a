/*
 * Abstract Node subclass with no members of its own declared.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PConjunction extends Node
{}
