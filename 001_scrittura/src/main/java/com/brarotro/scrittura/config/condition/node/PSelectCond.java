/*
 * Abstract type of the select slot held by ASearchCondition nodes.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PSelectCond extends Node
{}
