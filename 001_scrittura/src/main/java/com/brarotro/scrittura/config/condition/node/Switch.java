/*
 * Empty marker type passed to apply; node classes cast it to Analysis.
 */
package com.brarotro.scrittura.config.condition.node;

public interface Switch
{}
