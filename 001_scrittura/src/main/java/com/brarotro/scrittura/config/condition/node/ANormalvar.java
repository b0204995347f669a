/*
 * PNormalvar variant holding one TVarname token. Whenever the token is set, from the one-argument
 * constructor, clone or replaceChild, setVarname first clears the previous token's parent, then
 * removes the incoming token from any earlier parent and makes this node its parent; passing null
 * leaves the slot empty. removeChild nulls the field only when given the held token, compared by
 * identity. apply casts the Switch to Analysis and calls caseANormalvar, and toString returns the
 * token's text.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class ANormalvar extends PNormalvar
{
    private TVarname _varname_;

    public ANormalvar()
    {
        // Constructor
    }

    public ANormalvar(
        @SuppressWarnings("hiding") TVarname _varname_)
    {
        // Constructor
        setVarname(_varname_);

    }

    @Override
    public Object clone()
    {
        return new ANormalvar(
            (TVarname) cloneNode(this._varname_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseANormalvar(this);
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
