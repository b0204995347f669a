/*
 * Declares apply(Switch), which node classes here define for double dispatch.
 */
package com.brarotro.scrittura.config.condition.node;

public interface Switchable
{
    void apply(Switch sw);
}
