/*
 * Empty abstract Node subclass naming a node category; declares nothing.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PCondition extends Node
{}
