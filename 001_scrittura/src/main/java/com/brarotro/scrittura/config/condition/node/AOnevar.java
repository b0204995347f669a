/*
 * POnevar variant whose single child is a PSelectVar, such as the PAggvar- or PNormalvar-based
 * variants. setSelectVar, used by the one-argument constructor, clone and replaceChild, clears the
 * old child's parent, removes the new child from any earlier parent and makes this node its
 * parent. removeChild only nulls the field for the held child, compared by identity, and apply
 * hands this node to caseAOnevar on the Switch cast to Analysis. toString returns the child's
 * text.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class AOnevar extends POnevar
{
    private PSelectVar _selectVar_;

    public AOnevar()
    {
        // Constructor
    }

    public AOnevar(
        @SuppressWarnings("hiding") PSelectVar _selectVar_)
    {
        // Constructor
        setSelectVar(_selectVar_);

    }

    @Override
    public Object clone()
    {
        return new AOnevar(
            (PSelectVar) cloneNode(this._selectVar_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAOnevar(this);
    }

    public PSelectVar getSelectVar()
    {
        return this._selectVar_;
    }

    public void setSelectVar(PSelectVar node)
    {
        if(this._selectVar_ != null)
        {
            this._selectVar_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._selectVar_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._selectVar_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._selectVar_ == child)
        {
            this._selectVar_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._selectVar_ == oldChild)
        {
            setSelectVar((PSelectVar) newChild);
            return;
        }

    }
}
