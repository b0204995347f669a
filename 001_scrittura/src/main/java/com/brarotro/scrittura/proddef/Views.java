/*
 * Collects the DEView children of an XML element into a map keyed by each view's name. Any other
 * child element throws a ParserException.
 */
package com.brarotro.scrittura.proddef;

import java.util.HashMap;

import org.w3c.dom.Element;

public final class Views extends AbstractParserNode
{
   private final HashMap deViews // Map of view names to DEView instances
      = new HashMap();

   Views()
   {
   }

   public HashMap getDeViews()
   {
      return this.deViews;
   }

   protected void processAttributes(Element element) throws Exception
   {
   }

   protected void processElement(String nodeType, Element element)
      throws Exception
   {
      if(nodeType.equals("DEView"))
      {
         DEView dv = new DEView();
         dv.parse(element,this);
         // A second view with the same name replaces the first.
         this.deViews.put(dv.getName(),dv);
      }
      else
         throw new ParserException("Expected DEView, found "+nodeType);
   }

   protected void processExclusion(String nodeType, Element element)
      throws Exception
   {
   }

}
