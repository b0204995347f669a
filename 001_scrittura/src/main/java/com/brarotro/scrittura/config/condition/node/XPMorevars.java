/*
 * Abstract chain type that AVarlist's constructor walks into its flat list.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class XPMorevars extends Node
{}
