/*
 * Abstract Node subclass with no body, acting as a type.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PWithType extends Node
{}
