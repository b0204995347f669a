/*
 * PCondition variant wrapping one TConditions token. The one-argument constructor, clone and
 * replaceChild set the token through setConditions, which drops the old token's parent link,
 * detaches the incoming node from whatever held it and then adopts it; the no-argument constructor
 * leaves the slot null. removeChild nulls the field and replaceChild swaps it only when given the
 * held token, matched by identity, and apply sends this node to caseACondition after casting the
 * Switch to Analysis. toString yields the token's text.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class ACondition extends PCondition
{
    private TConditions _conditions_;

    public ACondition()
    {
        // Constructor
    }

    public ACondition(
        @SuppressWarnings("hiding") TConditions _conditions_)
    {
        // Constructor
        setConditions(_conditions_);

    }

    @Override
    public Object clone()
    {
        return new ACondition(
            (TConditions) cloneNode(this._conditions_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseACondition(this);
    }

    public TConditions getConditions()
    {
        return this._conditions_;
    }

    public void setConditions(TConditions node)
    {
        if(this._conditions_ != null)
        {
            this._conditions_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._conditions_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._conditions_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._conditions_ == child)
        {
            this._conditions_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._conditions_ == oldChild)
        {
            setConditions((TConditions) newChild);
            return;
        }

    }
}
