/*
 * POrderCond variant holding three single children, a TOrder token, a TBy token and a first
 * POrderVar, followed by a list of PExtraOrderVar items. Each single slot is set through its
 * setter, which detaches the old child and adopts the new one after taking it from any earlier
 * parent, while removeChild just nulls the matching field; list elements handled by
 * ExtraOrderVar_Cast are moved under this node the same way. Children can be supplied as a ready
 * List or as a linked X1/X2 chain, which the second constructor unrolls. toString joins the
 * children's text in field order, and apply dispatches to caseAOrderCond.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class AOrderCond extends POrderCond
{
    private TOrder _order_;
    private TBy _by_;
    private POrderVar _orderVar_;
    /**
     * Typed list whose ExtraOrderVar_Cast moves each element it handles under this node, giving
     * list items the same parent link as the single slots.
     */
    private final LinkedList _extraOrderVar_ = new TypedLinkedList(new ExtraOrderVar_Cast());

    public AOrderCond()
    {
        // Constructor
    }

    public AOrderCond(
        @SuppressWarnings("hiding") TOrder _order_,
        @SuppressWarnings("hiding") TBy _by_,
        @SuppressWarnings("hiding") POrderVar _orderVar_,
        @SuppressWarnings("hiding") List _extraOrderVar_)
    {
        // Constructor
        setOrder(_order_);

        setBy(_by_);

        setOrderVar(_orderVar_);

        this._extraOrderVar_.clear();
        this._extraOrderVar_.addAll(_extraOrderVar_);

    }

    public AOrderCond(
        @SuppressWarnings("hiding") TOrder _order_,
        @SuppressWarnings("hiding") TBy _by_,
        @SuppressWarnings("hiding") POrderVar _orderVar_,
        @SuppressWarnings("hiding") XPExtraOrderVar _extraOrderVar_)
    {
        // Constructor
        setOrder(_order_);

        setBy(_by_);

        setOrderVar(_orderVar_);

        // A null chain leaves the list empty; otherwise the chain is walked outer link first with
        // each item going to the front, so X1(a, X1(b, X2(c))) yields [c, b, a]: the loop adds a,
        // then b before it, and the closing X2 puts c at the head.
        if(_extraOrderVar_ != null)
        {
            while(_extraOrderVar_ instanceof X1PExtraOrderVar)
            {
                this._extraOrderVar_.addFirst(((X1PExtraOrderVar) _extraOrderVar_).getPExtraOrderVar());
                _extraOrderVar_ = ((X1PExtraOrderVar) _extraOrderVar_).getXPExtraOrderVar();
            }
            // The walk ends at the first link that is not X1PExtraOrderVar, which must be an
            // X2PExtraOrderVar or this cast throws ClassCastException.
            this._extraOrderVar_.addFirst(((X2PExtraOrderVar) _extraOrderVar_).getPExtraOrderVar());
        }

    }

    @Override
    public Object clone()
    {
        // The copy is built from cloneNode of each single child and cloneList of the list, handed
        // to the List constructor so the new node adopts them.
        return new AOrderCond(
            (TOrder) cloneNode(this._order_),
            (TBy) cloneNode(this._by_),
            (POrderVar) cloneNode(this._orderVar_),
            cloneList(this._extraOrderVar_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAOrderCond(this);
    }

    public TOrder getOrder()
    {
        return this._order_;
    }

    public void setOrder(TOrder node)
    {
        if(this._order_ != null)
        {
            this._order_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._order_ = node;
    }

    public TBy getBy()
    {
        return this._by_;
    }

    public void setBy(TBy node)
    {
        if(this._by_ != null)
        {
            this._by_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._by_ = node;
    }

    public POrderVar getOrderVar()
    {
        return this._orderVar_;
    }

    public void setOrderVar(POrderVar node)
    {
        if(this._orderVar_ != null)
        {
            this._orderVar_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._orderVar_ = node;
    }

    public LinkedList getExtraOrderVar()
    {
        return this._extraOrderVar_;
    }

    public void setExtraOrderVar(List list)
    {
        this._extraOrderVar_.clear();
        this._extraOrderVar_.addAll(list);
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._order_)
            + toString(this._by_)
            + toString(this._orderVar_)
            + toString(this._extraOrderVar_);
    }

    /**
     * Checks the single slots in field order, then the list; the first match wins and the rest are
     * skipped.
     */
    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._order_ == child)
        {
            this._order_ = null;
            return;
        }

        if(this._by_ == child)
        {
            this._by_ = null;
            return;
        }

        if(this._orderVar_ == child)
        {
            this._orderVar_ = null;
            return;
        }

        if(this._extraOrderVar_.remove(child))
        {
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._order_ == oldChild)
        {
            setOrder((TOrder) newChild);
            return;
        }

        if(this._by_ == oldChild)
        {
            setBy((TBy) newChild);
            return;
        }

        if(this._orderVar_ == oldChild)
        {
            setOrderVar((POrderVar) newChild);
            return;
        }

        // For a list child, a non-null replacement is stored at the same position so order is
        // kept; a null replacement drops the entry, and in both cases the old child's parent is
        // cleared.
        for(ListIterator i = this._extraOrderVar_.listIterator(); i.hasNext();)
        {
            if(i.next() == oldChild)
            {
                if(newChild != null)
                {
                    i.set(newChild);
                    oldChild.parent(null);
                    return;
                }

                i.remove();
                oldChild.parent(null);
                return;
            }
        }

    }

    /**
     * Adoption hook for the list: a node under another parent is removed from it first, then this
     * AOrderCond becomes its parent; a node already under this AOrderCond is left alone.
     */
    private class ExtraOrderVar_Cast implements Cast
    {

        @SuppressWarnings("synthetic-access")
        @Override
        public Object cast(Object o)
        {
            PExtraOrderVar node = (PExtraOrderVar) o;

            if((node.parent() != null) && (node.parent() != AOrderCond.this))
            {
                node.parent().removeChild(node);
            }

            if((node.parent() == null) || (node.parent() != AOrderCond.this))
            {
                node.parent(AOrderCond.this);
            }

            return node;
        }

    }
}
