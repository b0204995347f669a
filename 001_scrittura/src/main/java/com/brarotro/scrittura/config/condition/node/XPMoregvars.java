/*
 * Abstract Node subclass with empty body, used purely as type.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class XPMoregvars extends Node
{}
