/*
 * Abstract type of ASubAggvar's second child, after its TSum token.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PParvar extends Node
{}
