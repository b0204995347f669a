package com.brarotro.scrittura.proddef;

import com.brarotro.tools.dom.AbstractDomParserObject;

/**
 * Base class for the instantiable elements of the product definition DOM tree.
 */
public abstract class AbstractParserNode extends AbstractDomParserObject {
    /**
     * Package-private constructor, so only classes in this package can subclass it.
     */
    AbstractParserNode() {}
}
