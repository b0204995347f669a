/*
 * Empty abstract Node subclass that ASubAggvar extends; no members here.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PAggvar extends Node
{}
