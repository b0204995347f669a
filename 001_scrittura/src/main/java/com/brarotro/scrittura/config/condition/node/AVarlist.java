/*
 * Node holding one leading POnevar plus an ordered list of PMorevars, with every child's parent
 * link kept on this node. The single child goes through setOnevar. List elements go through
 * Morevars_Cast, which takes each element from its previous parent and adopts it. One constructor
 * copies a ready List, and the other unrolls a nested XPMorevars chain into that list.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class AVarlist extends PVarlist
{
    private POnevar _onevar_;
    /**
     * The list is built around Morevars_Cast so elements can be reparented to this node.
     * getMorevars returns this same object, not a copy.
     */
    private final LinkedList _morevars_ = new TypedLinkedList(new Morevars_Cast());

    public AVarlist()
    {
    }

    public AVarlist(
        final POnevar _onevar_,
        final List _morevars_)
    {
        setOnevar(_onevar_);

        this._morevars_.clear();
        this._morevars_.addAll(_morevars_);
    }

    public AVarlist(
        final POnevar _onevar_,
        final XPMorevars _morevars_)
    {
        setOnevar(_onevar_);

        if(_morevars_ != null)
        {
            XPMorevars temp = _morevars_;
            // The outermost link's element goes in first and each deeper one is prepended, so the
            // X2PMorevars at the bottom ends up at the front. For X1(p3) over X1(p2) over X2(p1),
            // the list becomes [p1, p2, p3].
            while(temp instanceof X1PMorevars)
            {
                {
                    this._morevars_.addFirst(((X1PMorevars) temp).getPMorevars());
                }
                temp = ((X1PMorevars) temp).getXPMorevars();
            }

            this._morevars_.addFirst(((X2PMorevars) temp).getPMorevars());
        }

    }

    public Object clone()
    {
        return new AVarlist(
            (POnevar) cloneNode(this._onevar_),
            cloneList(this._morevars_));
    }

    public void apply(final Switch sw)
    {
        ((Analysis) sw).caseAVarlist(this);
    }

    public POnevar getOnevar()
    {
        return this._onevar_;
    }

    public void setOnevar(final POnevar node)
    {
        if(this._onevar_ != null)
        {
            this._onevar_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._onevar_ = node;
    }

    public LinkedList getMorevars()
    {
        return this._morevars_;
    }

    /**
     * The contents are replaced in place, since the final field always refers to the same list.
     */
    public void setMorevars(final List list)
    {
        this._morevars_.clear();
        this._morevars_.addAll(list);
    }

    public String toString()
    {
        return ""
            + toString(this._onevar_)
            + toString(this._morevars_);
    }

    void removeChild(final Node child)
    {
        if(this._onevar_ == child)
        {
            this._onevar_ = null;
            return;
        }

        // List.remove returns false when child is absent, and that case is ignored. The element's
        // parent link is not reset here.
        if(this._morevars_.remove(child))
        {
            return;
        }

    }

    void replaceChild(final Node oldChild, final Node newChild)
    {
        if(this._onevar_ == oldChild)
        {
            setOnevar((POnevar) newChild);
            return;
        }

        {
            final ListIterator i = this._morevars_.listIterator();
            while(i.hasNext())
            {
                if(i.next() == oldChild)
                {
                    // A null newChild deletes the element instead of storing null. In both
                    // branches, oldChild's parent link is cleared.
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

    }

    private class Morevars_Cast implements Cast
    {
        public Object cast(final Object o)
        {
            final PMorevars node = (PMorevars) o;

            // A node owned elsewhere is first removed from that owner. The removeChild methods
            // shown leave parent() unchanged, so the next test is what points the node here. A
            // node already owned here passes both tests untouched and stays in the list.
            if((node.parent() != null) && (node.parent() != AVarlist.this))
            {
                node.parent().removeChild(node);
            }

            if((node.parent() == null) || (node.parent() != AVarlist.this))
            {
                node.parent(AVarlist.this);
            }

            return node;
        }
    }
}
