/*
 * Abstract type of the group slot held by ASearchCondition nodes.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PGroupCond extends Node
{}
