/*
 * Empty abstract Node subclass; it declares no members of its own.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PWithCond extends Node
{}
