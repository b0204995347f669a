/*
 * PSelectVar variant holding a single PAggvar child, plus the accessors, cloning and visitor hook
 * the node tree uses. The one-argument constructor, clone and replaceChild all set the child
 * through setAggvar, which clears the old child's parent, pulls the new child out of any earlier
 * parent and then makes this node its parent; removeChild instead just nulls the field when handed
 * the held child. apply casts the Switch to Analysis and calls caseAAggvarSelectVar with this
 * node.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class AAggvarSelectVar extends PSelectVar
{
    private PAggvar _aggvar_;

    public AAggvarSelectVar()
    {
        // Constructor
    }

    public AAggvarSelectVar(
        @SuppressWarnings("hiding") PAggvar _aggvar_)
    {
        // Constructor
        setAggvar(_aggvar_);

    }

    @Override
    public Object clone()
    {
        return new AAggvarSelectVar(
            (PAggvar) cloneNode(this._aggvar_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAAggvarSelectVar(this);
    }

    public PAggvar getAggvar()
    {
        return this._aggvar_;
    }

    public void setAggvar(PAggvar node)
    {
        if(this._aggvar_ != null)
        {
            this._aggvar_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._aggvar_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._aggvar_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._aggvar_ == child)
        {
            this._aggvar_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._aggvar_ == oldChild)
        {
            setAggvar((PAggvar) newChild);
            return;
        }

    }
}
