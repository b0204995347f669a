/*
 * PWithType variant holding one TCube token. Changes from the one-argument constructor, clone and
 * replaceChild pass through setCube, which unlinks the old token's parent, removes the new token
 * from any earlier parent and sets this node as its parent, while removeChild only nulls the
 * field. Both child methods compare by identity and ignore any node other than the held token.
 * apply dispatches to caseACubeWithType on the Switch cast to Analysis, and toString gives the
 * token's text.
 */
package com.brarotro.scrittura.config.condition.node;

import com.brarotro.scrittura.config.condition.analysis.Analysis;

public final class ACubeWithType extends PWithType
{
    private TCube _cube_;

    public ACubeWithType()
    {
        // Constructor
    }

    public ACubeWithType(
        @SuppressWarnings("hiding") TCube _cube_)
    {
        // Constructor
        setCube(_cube_);

    }

    @Override
    public Object clone()
    {
        return new ACubeWithType(
            (TCube) cloneNode(this._cube_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseACubeWithType(this);
    }

    public TCube getCube()
    {
        return this._cube_;
    }

    public void setCube(TCube node)
    {
        if(this._cube_ != null)
        {
            this._cube_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._cube_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._cube_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._cube_ == child)
        {
            this._cube_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._cube_ == oldChild)
        {
            setCube((TCube) newChild);
            return;
        }

    }
}
