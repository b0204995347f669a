/*
 * Abstract chain type that AWhereCond's constructor unrolls into its list.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class XPConjCond extends Node
{}
