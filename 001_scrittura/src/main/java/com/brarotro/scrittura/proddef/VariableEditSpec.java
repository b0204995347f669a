/*
 * Holds how one variable is shown and edited, filled from an XML element through the
 * processAttributes and processElement overrides. The element's attributes set the name, style,
 * edit permission, spans, exclusions, required flag and validation method. Label and Widget child
 * elements set the display label and the input widget's type and size. Values that are not given
 * keep either the field initializers or the defaults passed to getAttributeWithDefault. These
 * differ for style, which is empty before parsing and DEFAULT after.
 */
package com.brarotro.scrittura.proddef;

import org.w3c.dom.Element;

public final class VariableEditSpec extends AbstractParserNode
{
   private String name;
   private String style="";
   private boolean editIfAllowed=true;
   private String overrideDisplayName="";
   private String labelPlacement = "left";
   private String widgetType="";
   private int widgetRows=-1;
   private int widgetCols=-1;
   /**
    * -1 means the span was not given or could not be read as a number.
    */
   private int span=-1;
   private int spanWithLabel=-1;
   private String exclusionList=null;
   private String required = "false";

   private String validationMethod="";

   VariableEditSpec()
   {
   }

   public String getName()
   {
      return this.name;
   }

   public String getOverrideDisplayName()
   {
      return this.overrideDisplayName;
   }

   public String getStyle()
   {
      return this.style;
   }

   public int getWidgetCols()
   {
      return this.widgetCols;
   }

   public int getWidgetRows()
   {
      return this.widgetRows;
   }

   public String getWidgetType()
   {
      return this.widgetType;
   }

   public boolean isEditIfAllowed()
   {
      return this.editIfAllowed;
   }

   protected void processAttributes(Element element) throws Exception
   {
      this.name=getAttributeWithDefault(element,"name","");
      this.style=getAttributeWithDefault(element,"style","DEFAULT");
      // Only the exact text false turns editing off; False, no or an empty value all leave it
      // true.
      if(getAttributeWithDefault(element,"editIfAllowed","true").equals("false"))
         this.editIfAllowed=false;
      else
         this.editIfAllowed=true;
      String sp=getAttributeWithDefault(element,"span","-1");
      String spl=getAttributeWithDefault(element,"span-with-label","-1");
      // A non-numeric span is swallowed and the field keeps -1, so span="wide" gives getSpan() ==
      // -1.
      try
      {
         this.span=Integer.parseInt(sp);
      }
      catch(Exception e)
      {
      }
      try
      {
         this.spanWithLabel=Integer.parseInt(spl);
      }
      catch(Exception e)
      {
      }

      exclusionList=getAttributeWithDefault(element,"excludes-list",null);
      // Kept as the attribute text; it is not converted to a boolean.
      required = getAttributeWithDefault(element,"required","false");
      validationMethod = getAttributeWithDefault(element,"validation-method","");
    }

   protected void processElement(String nodeType, Element element)
      throws Exception
   {
      if(nodeType.equals("Label"))
      {
         // A later Label element overwrites the values taken from an earlier one.
         this.overrideDisplayName=getAttributeWithDefault(element,"overrideDisplayName","");
         this.labelPlacement = getAttributeWithDefault(element,"label-placement", "left");
      }
      else if(nodeType.equals("Widget"))
      {
         this.widgetType=getAttributeWithDefault(element,"type","");
         // Unlike span, non-numeric rows or cols are not caught, so a NumberFormatException
         // propagates out of processElement.
         this.widgetRows=Integer.parseInt(getAttributeWithDefault(element,"rows","-1"));
         this.widgetCols=Integer.parseInt(getAttributeWithDefault(element,"cols","-1"));
      }
      else
      {
         throw new ParserException("Unexpected node in VariableEditSpec, found "+nodeType);
      }
   }

   protected void processExclusion(String nodeType, Element element)
      throws Exception
   {

   }

   public int getSpan() {
       return span;
   }

   public int getSpanWithLabel() {
       return spanWithLabel;
   }

   public String getLabelPlacement() {
       return labelPlacement;
   }

    public String getExclusionList() {
        return exclusionList;
    }

    public String getRequired() {
        return required;
    }

    public String getValidationMethod() {
        return validationMethod;
    }
}
