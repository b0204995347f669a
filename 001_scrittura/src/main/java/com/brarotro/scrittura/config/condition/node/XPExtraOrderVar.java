/*
 * Empty abstract Node subclass; it has no members of its own.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class XPExtraOrderVar extends Node
{}
