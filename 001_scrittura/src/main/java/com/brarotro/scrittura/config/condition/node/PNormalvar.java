/*
 * Empty abstract Node subclass; concrete node classes supply any behavior.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PNormalvar extends Node
{}
