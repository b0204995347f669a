/*
 * Cast that checks its argument is a Node, throwing ClassCastException otherwise.
 */
package com.brarotro.scrittura.config.condition.node;

public class NodeCast implements Cast
{
    public static final NodeCast instance = new NodeCast();

    private NodeCast() {}

    public Object cast(final Object o)
    {
        return (Node) o;
    }
}
