/*
 * PGlist variant made of one leading PGvar and a list of further PMoregvars children. The single
 * slot changes through setGvar, which clears the old child's parent, takes the new one from any
 * earlier parent and adopts it; the list is a TypedLinkedList given a Moregvars_Cast, whose cast
 * moves each element it handles under this AGlist in the same way. Children arrive either as a
 * ready List or as a linked X1/X2 chain that the second constructor unrolls. removeChild and
 * replaceChild try the gvar slot first, then the list.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class AGlist extends PGlist
{
    private PGvar _gvar_;
    private final LinkedList _moregvars_ = new TypedLinkedList(new Moregvars_Cast());

    public AGlist()
    {
        // Constructor
    }

    public AGlist(
        @SuppressWarnings("hiding") PGvar _gvar_,
        @SuppressWarnings("hiding") List _moregvars_)
    {
        // Constructor
        setGvar(_gvar_);

        this._moregvars_.clear();
        this._moregvars_.addAll(_moregvars_);

    }

    public AGlist(
        @SuppressWarnings("hiding") PGvar _gvar_,
        @SuppressWarnings("hiding") XPMoregvars _moregvars_)
    {
        // Constructor
        setGvar(_gvar_);

        // A null chain leaves the list empty.
        if(_moregvars_ != null)
        {
            // The chain is walked from its outer link inward and each item goes to the front, so
            // order reverses: for X1(a, X1(b, X2(c))) the list grows to [a], then [b, a], and the
            // closing X2 gives [c, b, a].
            while(_moregvars_ instanceof X1PMoregvars)
            {
                this._moregvars_.addFirst(((X1PMoregvars) _moregvars_).getPMoregvars());
                _moregvars_ = ((X1PMoregvars) _moregvars_).getXPMoregvars();
            }
            // The loop stops at the first link that is not X1PMoregvars, and that link is cast to
            // X2PMoregvars; any other type there throws ClassCastException.
            this._moregvars_.addFirst(((X2PMoregvars) _moregvars_).getPMoregvars());
        }

    }

    @Override
    public Object clone()
    {
        return new AGlist(
            (PGvar) cloneNode(this._gvar_),
            cloneList(this._moregvars_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAGlist(this);
    }

    public PGvar getGvar()
    {
        return this._gvar_;
    }

    public void setGvar(PGvar node)
    {
        if(this._gvar_ != null)
        {
            this._gvar_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._gvar_ = node;
    }

    public LinkedList getMoregvars()
    {
        return this._moregvars_;
    }

    public void setMoregvars(List list)
    {
        this._moregvars_.clear();
        this._moregvars_.addAll(list);
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._gvar_)
            + toString(this._moregvars_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._gvar_ == child)
        {
            this._gvar_ = null;
            return;
        }

        if(this._moregvars_.remove(child))
        {
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._gvar_ == oldChild)
        {
            setGvar((PGvar) newChild);
            return;
        }

        // Scans the list for the old child by identity; a non-null new child takes its position, a
        // null one removes the entry, and either way the old child's parent is cleared.
        for(ListIterator i = this._moregvars_.listIterator(); i.hasNext();)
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

    private class Moregvars_Cast implements Cast
    {

        @SuppressWarnings("synthetic-access")
        @Override
        public Object cast(Object o)
        {
            PMoregvars node = (PMoregvars) o;

            if((node.parent() != null) && (node.parent() != AGlist.this))
            {
                node.parent().removeChild(node);
            }

            if((node.parent() == null) || (node.parent() != AGlist.this))
            {
                node.parent(AGlist.this);
            }

            return node;
        }

    }
}
