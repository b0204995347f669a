/*
 * Holds the validation rules for one variable, read from XML. The attributes give the validation
 * level, which is main when absent, and the actions for initiation and edit, converted through
 * ValidationAction.fromString with none as the default. Child elements supply the failure text,
 * min and max values, min and max lengths, regular expressions and legal values. Package-private
 * setters let code in this package change any rule after parsing except the regular expressions
 * and legal values.
 */
package com.brarotro.scrittura.proddef;

import java.util.ArrayList;

import org.w3c.dom.Element;

public final class VariableValidation extends AbstractParserNode
{
   private String failureString = "";

   private final LegalValues legalValues
      = new LegalValues();

   private int maxLength = 0;

   /**
    * Min and max values stay as text and are null when their element is absent; this class does
    * not compare them.
    */
   private String maxValue;

   private int minLength = 0;

   private String minValue;

   private ValidationAction onEdit = ValidationAction.NONE;

   private ValidationAction onInitiation = ValidationAction.NONE;

   /**
    * Holds the ValidationRegexp entries in document order, one for each validationRegexp element.
    */
   private final ArrayList regExp // List of ValidationRegexp
      = new ArrayList();

   private String validationLevel;


   public String getFailureString()
   {
      return this.failureString;
   }


   public LegalValues getLegalValues()
   {
      return this.legalValues;
   }


   public int getMaxLength()
   {
      return this.maxLength;
   }


   public String getMaxValue()
   {
      return this.maxValue;
   }


   public int getMinLength()
   {
      return this.minLength;
   }


   public String getMinValue()
   {
      return this.minValue;
   }


   public ValidationAction getOnEdit()
   {
      return this.onEdit;
   }

   public ValidationAction getOnInitiation()
   {
      return this.onInitiation;
   }


   /**
    * Returns the live list, so a caller that changes it changes this object's rules.
    */
   public ArrayList getRegExp()
   {
      return this.regExp;
   }


   public String getValidationLevel()
   {
      return this.validationLevel;
   }


   protected void processAttributes(Element element) throws Exception
   {
      this.validationLevel = getAttributeWithDefault(element, "validationLevel", "main");

      this.onInitiation = ValidationAction.fromString(getAttributeWithDefault(
         element, "onInitiation", "none"));

      this.onEdit = ValidationAction.fromString(getAttributeWithDefault(
         element, "onEdit", "none"));
   }


   protected void processElement(String nodeType, Element element)
      throws Exception
   {
      if(nodeType.equals("failureString"))
         this.failureString = getNodeText(element);
      else if(nodeType.equals("minValue"))
         this.minValue = getNodeText(element);
      else if(nodeType.equals("maxValue"))
         this.maxValue = getNodeText(element);
      else if(nodeType.equals("minLength"))
         this.minLength = Integer.parseInt(getNodeTextWithDefault(element, "0"));
      else if(nodeType.equals("maxLength"))
         this.maxLength = Integer.parseInt(getNodeTextWithDefault(element, "0"));
      else if(nodeType.equals("validationRegexp"))
      {
         ValidationRegexp reg = new ValidationRegexp();
         // Each regexp element is parsed into its own object, with this node as parent, before it
         // is appended.
         reg.parse(element, this);
         this.regExp.add(reg);
      }
      else if(nodeType.equals("legalValues"))
         this.legalValues.parse(element, this);
      else
         throw new ParserException("Unexpected node "+nodeType+" in VariableValidation");
   }


   protected void processExclusion(String nodeType, Element element)
      throws Exception
   {
   }

   void setFailureString(String newFailureString)
   {
      this.failureString = newFailureString;
   }

   void setMaxLength(int newMaxLength)
   {
      this.maxLength = newMaxLength;

   }

   void setMaxValue(String newMaxValue)
   {
      this.maxValue = newMaxValue;
   }


   void setMinLength(int newMinLength)
   {
      this.minLength = newMinLength;
   }


   void setMinValue(String newMinValue)
   {
      this.minValue = newMinValue;
   }


   void setOnEdit(ValidationAction newOnEdit)
   {
      this.onEdit = newOnEdit;
   }

   void setOnInitiation(ValidationAction newOnInitiation)
   {
      this.onInitiation = newOnInitiation;
   }


   void setValidationLevel(String newValidationLevel)
   {
      this.validationLevel = newValidationLevel;
   }


}
