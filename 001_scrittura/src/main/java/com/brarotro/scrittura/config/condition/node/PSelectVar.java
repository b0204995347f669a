/*
 * Empty abstract Node subclass; its body declares no fields, methods.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PSelectVar extends Node
{}
