/*
 * POrderVar variant pairing a TVarname token with a PDirection child, each in its own slot. A
 * setter clears the old child's parent, removes the incoming node from any earlier parent and then
 * adopts it; the two-argument constructor, clone and replaceChild all use the setters, while
 * removeChild just nulls the matching field. removeChild and replaceChild test the varname slot
 * before the direction slot, matching by identity, and apply dispatches to caseAOrderVar on the
 * Switch cast to Analysis.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class AOrderVar extends POrderVar
{
    private TVarname _varname_;
    /**
     * May stay null: the constructors and setDirection accept null, leaving the variable with no
     * direction child.
     */
    private PDirection _direction_;

    public AOrderVar()
    {
        // Constructor
    }

    public AOrderVar(
        @SuppressWarnings("hiding") TVarname _varname_,
        @SuppressWarnings("hiding") PDirection _direction_)
    {
        // Constructor
        setVarname(_varname_);

        setDirection(_direction_);

    }

    @Override
    public Object clone()
    {
        // Both slots are copied with cloneNode and the node is rebuilt through the two-argument
        // constructor.
        return new AOrderVar(
            (TVarname) cloneNode(this._varname_),
            (PDirection) cloneNode(this._direction_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAOrderVar(this);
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

    public PDirection getDirection()
    {
        return this._direction_;
    }

    public void setDirection(PDirection node)
    {
        if(this._direction_ != null)
        {
            this._direction_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._direction_ = node;
    }

    @Override
    public String toString()
    {
        // Joins the variable's text and then the direction's, in that order.
        return ""
            + toString(this._varname_)
            + toString(this._direction_);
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

        if(this._direction_ == child)
        {
            this._direction_ = null;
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

        if(this._direction_ == oldChild)
        {
            setDirection((PDirection) newChild);
            return;
        }

    }
}
