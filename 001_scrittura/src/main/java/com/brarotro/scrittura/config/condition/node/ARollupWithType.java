/*
 * PWithType variant holding one TRollup token, built like the TCube-based variant of the same
 * base. setRollup backs the one-argument constructor, clone and replaceChild: it clears the old
 * token's parent, removes the new token from any earlier parent and then makes this node its
 * parent, with null simply emptying the slot. removeChild nulls the field only for the held token,
 * compared by identity, and apply dispatches to caseARollupWithType on the Switch cast to
 * Analysis.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class ARollupWithType extends PWithType
{
    private TRollup _rollup_;

    public ARollupWithType()
    {
        // Constructor
    }

    public ARollupWithType(
        @SuppressWarnings("hiding") TRollup _rollup_)
    {
        // Constructor
        setRollup(_rollup_);

    }

    @Override
    public Object clone()
    {
        return new ARollupWithType(
            (TRollup) cloneNode(this._rollup_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseARollupWithType(this);
    }

    public TRollup getRollup()
    {
        return this._rollup_;
    }

    public void setRollup(TRollup node)
    {
        if(this._rollup_ != null)
        {
            this._rollup_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._rollup_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._rollup_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._rollup_ == child)
        {
            this._rollup_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._rollup_ == oldChild)
        {
            setRollup((TRollup) newChild);
            return;
        }

    }
}
