/*
 * PSelectVar variant holding one PNormalvar child. The one-argument constructor, clone and
 * replaceChild go through setNormalvar, and removeChild only nulls the field when handed the held
 * child; apply sends this node to caseANormvarSelectVar on the Switch cast to Analysis.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class ANormvarSelectVar extends PSelectVar
{
    private PNormalvar _normalvar_;

    public ANormvarSelectVar()
    {
        // Constructor
    }

    public ANormvarSelectVar(
        @SuppressWarnings("hiding") PNormalvar _normalvar_)
    {
        // Constructor
        setNormalvar(_normalvar_);

    }

    @Override
    public Object clone()
    {
        return new ANormvarSelectVar(
            (PNormalvar) cloneNode(this._normalvar_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseANormvarSelectVar(this);
    }

    public PNormalvar getNormalvar()
    {
        return this._normalvar_;
    }

    /**
     * The old child's parent is cleared before the new child is taken from any earlier parent and
     * adopted, and only then is the field overwritten, so a null argument just empties the slot.
     */
    public void setNormalvar(PNormalvar node)
    {
        if(this._normalvar_ != null)
        {
            this._normalvar_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._normalvar_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._normalvar_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._normalvar_ == child)
        {
            this._normalvar_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._normalvar_ == oldChild)
        {
            setNormalvar((PNormalvar) newChild);
            return;
        }

    }
}
