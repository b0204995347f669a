/*
 * Single-child node wrapping a TVarname token. The setter keeps the token's parent link pointing
 * here and first takes it from any earlier parent. clone copies the token into a fresh AVariable,
 * and toString returns just the token's text.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class AVariable extends PVariable
{
    private TVarname _varname_;

    public AVariable()
    {
    }

    public AVariable(
        final TVarname _varname_)
    {
        setVarname(_varname_);

    }

    public Object clone()
    {
        return new AVariable(
            (TVarname) cloneNode(this._varname_));
    }

    /**
     * Hands this node to Analysis.caseAVariable; a non-Analysis Switch throws ClassCastException.
     */
    public void apply(final Switch sw)
    {
        ((Analysis) sw).caseAVariable(this);
    }

    public TVarname getVarname()
    {
        return this._varname_;
    }

    public void setVarname(final TVarname node)
    {
        if(this._varname_ != null)
        {
            this._varname_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._varname_ = node;
    }

    public String toString()
    {
        return ""
            + toString(this._varname_);
    }

    /**
     * The slot is emptied only when child is the held token itself.
     */
    void removeChild(final Node child)
    {
        if(this._varname_ == child)
        {
            this._varname_ = null;
            return;
        }

    }

    void replaceChild(final Node oldChild, final Node newChild)
    {
        if(this._varname_ == oldChild)
        {
            setVarname((TVarname) newChild);
            return;
        }

    }
}
