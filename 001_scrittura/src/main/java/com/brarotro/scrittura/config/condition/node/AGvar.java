/*
 * PGvar variant with a single TVarname token child. setVarname backs the one-argument constructor,
 * clone and replaceChild: it clears the old token's parent, pulls the new token out of any earlier
 * parent, then makes this node its parent, and a null argument just empties the slot. removeChild
 * nulls the field and replaceChild swaps it only for the held token, matched by identity; apply
 * routes this node to caseAGvar on the Switch cast to Analysis.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class AGvar extends PGvar
{
    private TVarname _varname_;

    public AGvar()
    {
        // Constructor
    }

    public AGvar(
        @SuppressWarnings("hiding") TVarname _varname_)
    {
        // Constructor
        setVarname(_varname_);

    }

    @Override
    public Object clone()
    {
        return new AGvar(
            (TVarname) cloneNode(this._varname_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAGvar(this);
    }

    public TVarname getVarname()
    {
        return this._varname_;
    }

    public void setVarname(TVarname node)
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

    @Override
    public String toString()
    {
        return ""
            + toString(this._varname_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._varname_ == child)
        {
            this._varname_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._varname_ == oldChild)
        {
            setVarname((TVarname) newChild);
            return;
        }

    }
}
