/*
 * Abstract type of the order slot held by ASearchCondition nodes.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class POrderCond extends Node
{}
