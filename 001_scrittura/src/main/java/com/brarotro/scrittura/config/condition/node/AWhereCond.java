/*
 * Node combining one PPredOrSc with an ordered list of PConjCond entries, with each child's parent
 * link kept on this node. The single slot goes through setPredOrSc, and list entries go through
 * ConjCond_Cast, which moves each entry out of its previous owner. Either the List constructor or
 * the XPConjCond chain constructor fills the list, and clone rebuilds through the List one.
 * ASearchCondition stores this type in its where slot.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class AWhereCond extends PWhereCond
{
    private PPredOrSc _predOrSc_;
    /**
     * ConjCond_Cast is supplied so entries can be adopted by this node. getConjCond exposes this
     * exact list, so edits through it change the node.
     */
    private final LinkedList _conjCond_ = new TypedLinkedList(new ConjCond_Cast());

    public AWhereCond()
    {
    }

    public AWhereCond(
        final PPredOrSc _predOrSc_,
        final List _conjCond_)
    {
        setPredOrSc(_predOrSc_);

        this._conjCond_.clear();
        this._conjCond_.addAll(_conjCond_);
    }

    public AWhereCond(
        final PPredOrSc _predOrSc_,
        final XPConjCond _conjCond_)
    {
        setPredOrSc(_predOrSc_);

        if(_conjCond_ != null)
        {
            XPConjCond temp = _conjCond_;
            // The chain is read from the outside in, with each element prepended. For X1(c3)
            // wrapping X1(c2) wrapping X2(c1), the loop adds c3 and then c2, and the X2 element
            // lands first, giving [c1, c2, c3].
            while(temp instanceof X1PConjCond)
            {
                {
                    this._conjCond_.addFirst(((X1PConjCond) temp).getPConjCond());
                }
                temp = ((X1PConjCond) temp).getXPConjCond();
            }

            this._conjCond_.addFirst(((X2PConjCond) temp).getPConjCond());
        }

    }

    public Object clone()
    {
        return new AWhereCond(
            (PPredOrSc) cloneNode(this._predOrSc_),
            cloneList(this._conjCond_));
    }

    public void apply(final Switch sw)
    {
        ((Analysis) sw).caseAWhereCond(this);
    }

    public PPredOrSc getPredOrSc()
    {
        return this._predOrSc_;
    }

    public void setPredOrSc(final PPredOrSc node)
    {
        if(this._predOrSc_ != null)
        {
            this._predOrSc_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._predOrSc_ = node;
    }

    public LinkedList getConjCond()
    {
        return this._conjCond_;
    }

    /**
     * clear and then addAll keep the final list object while swapping its entries.
     */
    public void setConjCond(final List list)
    {
        this._conjCond_.clear();
        this._conjCond_.addAll(list);
    }

    public String toString()
    {
        return ""
            + toString(this._predOrSc_)
            + toString(this._conjCond_);
    }

    void removeChild(final Node child)
    {
        if(this._predOrSc_ == child)
        {
            this._predOrSc_ = null;
            return;
        }

        // An entry missing from the list makes remove return false, and nothing happens. The
        // entry's parent link is left as it is.
        if(this._conjCond_.remove(child))
        {
            return;
        }

    }

    void replaceChild(final Node oldChild, final Node newChild)
    {
        if(this._predOrSc_ == oldChild)
        {
            setPredOrSc((PPredOrSc) newChild);
            return;
        }

        {
            final ListIterator i = this._conjCond_.listIterator();
            while(i.hasNext())
            {
                if(i.next() == oldChild)
                {
                    // A null replacement drops the entry rather than leaving a null in the list,
                    // and oldChild is unlinked from this node on both paths.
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

    private class ConjCond_Cast implements Cast
    {
        public Object cast(final Object o)
        {
            final PConjCond node = (PConjCond) o;

            // An entry held by another node is removed there first. Because the removeChild
            // methods shown keep parent() as it was, the second test still fires and reassigns it.
            // Entries already owned here are left untouched.
            if((node.parent() != null) && (node.parent() != AWhereCond.this))
            {
                node.parent().removeChild(node);
            }

            if((node.parent() == null) || (node.parent() != AWhereCond.this))
            {
                node.parent(AWhereCond.this);
            }

            return node;
        }
    }
}
