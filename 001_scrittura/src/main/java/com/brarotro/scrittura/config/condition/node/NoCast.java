/*
 * Cast that returns its argument unchanged; use the shared instance.
 */
package com.brarotro.scrittura.config.condition.node;

public class NoCast implements Cast
{
    public static final NoCast instance = new NoCast();

    private NoCast() {}

    public Object cast(final Object o)
    {
        return o;
    }
}
