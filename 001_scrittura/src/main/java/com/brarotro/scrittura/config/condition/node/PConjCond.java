/*
 * Abstract Node type for the entries AWhereCond keeps in its list.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PConjCond extends Node
{}
