/*
 * Tree node pairing a TSum token with a PParvar child, using the same slot protocol as
 * ASearchCondition. Setters release the old child and pull the new one out of any former parent
 * before adopting it. removeChild and replaceChild serve other nodes' setters and replacement
 * requests.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class ASubAggvar extends PAggvar
{
    private TSum _sum_;
    private PParvar _parvar_;

    public ASubAggvar()
    {
    }

    public ASubAggvar(
        final TSum _sum_,
        final PParvar _parvar_)
    {
        setSum(_sum_);

        setParvar(_parvar_);

    }

    /**
     * The cloneNode copies are adopted by the new node through the constructor's setters.
     */
    public Object clone()
    {
        return new ASubAggvar(
            (TSum) cloneNode(this._sum_),
            (PParvar) cloneNode(this._parvar_));
    }

    public void apply(final Switch sw)
    {
        ((Analysis) sw).caseASubAggvar(this);
    }

    public TSum getSum()
    {
        return this._sum_;
    }

    public void setSum(final TSum node)
    {
        // Resetting the old token's parent keeps a replaced TSum from still pointing here.
        if(this._sum_ != null)
        {
            this._sum_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                // Removing node from its prior parent before parent(this) keeps it in just one
                // tree.
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._sum_ = node;
    }

    public PParvar getParvar()
    {
        return this._parvar_;
    }

    public void setParvar(final PParvar node)
    {
        if(this._parvar_ != null)
        {
            this._parvar_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._parvar_ = node;
    }

    /**
     * The sum text comes before the parvar text, matching constructor order.
     */
    public String toString()
    {
        return ""
            + toString(this._sum_)
            + toString(this._parvar_);
    }

    /**
     * The slot is cleared only on an identity match, and the child's parent link is left for the
     * adopting setter.
     */
    void removeChild(final Node child)
    {
        if(this._sum_ == child)
        {
            this._sum_ = null;
            return;
        }

        if(this._parvar_ == child)
        {
            this._parvar_ = null;
            return;
        }

    }

    /**
     * A null newChild clears the matched slot through its setter.
     */
    void replaceChild(final Node oldChild, final Node newChild)
    {
        if(this._sum_ == oldChild)
        {
            setSum((TSum) newChild);
            return;
        }

        if(this._parvar_ == oldChild)
        {
            setParvar((PParvar) newChild);
            return;
        }

    }
}
