/*
 * Empty abstract Node subclass acting purely as a type marker.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PDirection extends Node
{}
