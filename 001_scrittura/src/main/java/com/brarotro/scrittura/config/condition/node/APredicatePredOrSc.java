/*
 * PPredOrSc variant that wraps one PSingleCondition child. The one-argument constructor, clone and
 * replaceChild set that child through setSingleCondition, while removeChild just nulls the field
 * when handed the held child; both child methods match by identity and ignore anything else. apply
 * casts the Switch to Analysis and calls caseAPredicatePredOrSc, and toString returns the child's
 * text.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class APredicatePredOrSc extends PPredOrSc
{
    private PSingleCondition _singleCondition_;

    public APredicatePredOrSc()
    {
        // Constructor
    }

    public APredicatePredOrSc(
        @SuppressWarnings("hiding") PSingleCondition _singleCondition_)
    {
        // Constructor
        setSingleCondition(_singleCondition_);

    }

    @Override
    public Object clone()
    {
        return new APredicatePredOrSc(
            (PSingleCondition) cloneNode(this._singleCondition_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAPredicatePredOrSc(this);
    }

    public PSingleCondition getSingleCondition()
    {
        return this._singleCondition_;
    }

    /**
     * The old child loses its parent link and the new child is taken from any earlier parent
     * before this node adopts it; a null argument only empties the slot.
     */
    public void setSingleCondition(PSingleCondition node)
    {
        if(this._singleCondition_ != null)
        {
            this._singleCondition_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._singleCondition_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._singleCondition_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._singleCondition_ == child)
        {
            this._singleCondition_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._singleCondition_ == oldChild)
        {
            setSingleCondition((PSingleCondition) newChild);
            return;
        }

    }
}
