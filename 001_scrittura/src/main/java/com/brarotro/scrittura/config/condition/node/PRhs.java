/*
 * Abstract Node subclass with an empty body, used only as type.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PRhs extends Node
{}
