/*
 * Abstract type of AVarlist's leading single-variable slot, set via setOnevar.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class POnevar extends Node
{}
