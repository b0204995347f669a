/*
 * Abstract type of AVarlist's list elements, adopted through Morevars_Cast.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PMorevars extends Node
{}
