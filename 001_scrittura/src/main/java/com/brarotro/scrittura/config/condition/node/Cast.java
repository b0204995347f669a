/*
 * Single-method contract that maps one object to another for lists.
 */
package com.brarotro.scrittura.config.condition.node;

public interface Cast
{
    Object cast(Object o);
}
