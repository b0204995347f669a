/*
 * Abstract type of AWhereCond's single leading child slot, set via setPredOrSc.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PPredOrSc extends Node
{}
