/*
 * Abstract Node subclass used as a type, with no members.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PMoregvars extends Node
{}
