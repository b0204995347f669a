/*
 * Abstract base of AWhereCond, also the type of ASearchCondition's where slot.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PWhereCond extends Node
{}
