/*
 * Abstract Node subclass that adds no fields or methods here.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PExtraOrderVar extends Node
{}
