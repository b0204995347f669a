/*
 * Abstract base that AVarlist extends; it declares no members here.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PVarlist extends Node
{}
