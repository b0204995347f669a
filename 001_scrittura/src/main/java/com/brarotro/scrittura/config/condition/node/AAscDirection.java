/*
 * PDirection variant whose only child is a TAsc token. setAsc is the setter behind the
 * one-argument constructor, clone and replaceChild: it clears the old token's parent, removes the
 * new token from any earlier parent, then makes this node its parent, and null simply empties the
 * slot. removeChild and replaceChild compare by identity and ignore any node other than the held
 * token; apply passes this node to caseAAscDirection on the Switch cast to Analysis.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class AAscDirection extends PDirection
{
    private TAsc _asc_;

    public AAscDirection()
    {
        // Constructor
    }

    public AAscDirection(
        @SuppressWarnings("hiding") TAsc _asc_)
    {
        // Constructor
        setAsc(_asc_);

    }

    @Override
    public Object clone()
    {
        return new AAscDirection(
            (TAsc) cloneNode(this._asc_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAAscDirection(this);
    }

    public TAsc getAsc()
    {
        return this._asc_;
    }

    public void setAsc(TAsc node)
    {
        if(this._asc_ != null)
        {
            this._asc_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._asc_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._asc_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._asc_ == child)
        {
            this._asc_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._asc_ == oldChild)
        {
            setAsc((TAsc) newChild);
            return;
        }

    }
}
