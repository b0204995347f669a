/*
 * Tree node with four optional child slots: select, where, group and order conditions. Each
 * child's parent link is kept in step with the slot that holds it. The constructor, clone and
 * replaceChild all go through the setters, and removeChild is the hook other nodes' setters call
 * while taking a child away. apply passes the node to Analysis.caseASearchCondition, and toString
 * joins the children's text in slot order.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class ASearchCondition extends PSearchCondition
{
    private PSelectCond _selectCond_;
    private PWhereCond _whereCond_;
    private PGroupCond _groupCond_;
    private POrderCond _orderCond_;

    public ASearchCondition()
    {
    }

    /**
     * Any argument may be null. Because each one goes through its setter, a child taken from
     * another tree is first removed from that parent.
     */
    public ASearchCondition(
        final PSelectCond _selectCond_,
        final PWhereCond _whereCond_,
        final PGroupCond _groupCond_,
        final POrderCond _orderCond_)
    {
        setSelectCond(_selectCond_);

        setWhereCond(_whereCond_);

        setGroupCond(_groupCond_);

        setOrderCond(_orderCond_);

    }

    /**
     * Each slot is copied with cloneNode and passed to the four-argument constructor, so the
     * copies take the new node as parent while this node keeps its own children.
     */
    public Object clone()
    {
        return new ASearchCondition(
            (PSelectCond) cloneNode(this._selectCond_),
            (PWhereCond) cloneNode(this._whereCond_),
            (PGroupCond) cloneNode(this._groupCond_),
            (POrderCond) cloneNode(this._orderCond_));
    }

    /**
     * The cast means a Switch that is not an Analysis throws ClassCastException.
     */
    public void apply(final Switch sw)
    {
        ((Analysis) sw).caseASearchCondition(this);
    }

    public PSelectCond getSelectCond()
    {
        return this._selectCond_;
    }

    public void setSelectCond(final PSelectCond node)
    {
        // Unlink the outgoing child so it no longer names this node as its parent.
        if(this._selectCond_ != null)
        {
            this._selectCond_.parent(null);
        }

        if(node != null)
        {
            // Detach from the former parent before parent(this) runs; after that call, parent()
            // would already be this node and the old holder would keep a stale reference.
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._selectCond_ = node;
    }

    public PWhereCond getWhereCond()
    {
        return this._whereCond_;
    }

    /**
     * Follows the same detach-then-adopt order as setSelectCond.
     */
    public void setWhereCond(final PWhereCond node)
    {
        if(this._whereCond_ != null)
        {
            this._whereCond_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._whereCond_ = node;
    }

    public PGroupCond getGroupCond()
    {
        return this._groupCond_;
    }

    public void setGroupCond(final PGroupCond node)
    {
        if(this._groupCond_ != null)
        {
            this._groupCond_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._groupCond_ = node;
    }

    public POrderCond getOrderCond()
    {
        return this._orderCond_;
    }

    public void setOrderCond(final POrderCond node)
    {
        if(this._orderCond_ != null)
        {
            this._orderCond_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._orderCond_ = node;
    }

    public String toString()
    {
        return ""
            + toString(this._selectCond_)
            + toString(this._whereCond_)
            + toString(this._groupCond_)
            + toString(this._orderCond_);
    }

    /**
     * Called by another node's setter during a handoff. It matches by identity, clears only the
     * first slot that matches, and leaves the child's parent link for that setter to overwrite. A
     * node not held here is ignored.
     */
    void removeChild(final Node child)
    {
        if(this._selectCond_ == child)
        {
            this._selectCond_ = null;
            return;
        }

        if(this._whereCond_ == child)
        {
            this._whereCond_ = null;
            return;
        }

        if(this._groupCond_ == child)
        {
            this._groupCond_ = null;
            return;
        }

        if(this._orderCond_ == child)
        {
            this._orderCond_ = null;
            return;
        }

    }

    /**
     * Delegates to the matching setter, which detaches oldChild and adopts newChild. A null
     * newChild empties the slot, and a newChild of the wrong type throws ClassCastException.
     */
    void replaceChild(final Node oldChild, final Node newChild)
    {
        if(this._selectCond_ == oldChild)
        {
            setSelectCond((PSelectCond) newChild);
            return;
        }

        if(this._whereCond_ == oldChild)
        {
            setWhereCond((PWhereCond) newChild);
            return;
        }

        if(this._groupCond_ == oldChild)
        {
            setGroupCond((PGroupCond) newChild);
            return;
        }

        if(this._orderCond_ == oldChild)
        {
            setOrderCond((POrderCond) newChild);
            return;
        }

    }
}
