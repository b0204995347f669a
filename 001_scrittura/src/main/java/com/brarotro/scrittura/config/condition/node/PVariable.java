/*
 * Abstract base that AVariable extends; adds nothing beyond Node itself.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PVariable extends Node
{}
