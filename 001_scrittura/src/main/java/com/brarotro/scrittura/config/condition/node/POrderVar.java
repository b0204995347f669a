/*
 * Empty abstract Node subclass marking a category; declares nothing itself.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class POrderVar extends Node
{}
