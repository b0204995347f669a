/*
 * Parsed form of a validation match: the text to look for, whether that text is read as a regular
 * expression, and whether a match or a non-match is wanted.
 */
package com.brarotro.scrittura.proddef;

import org.w3c.dom.Element;

/**
 * This class represents a text or regular expression match used in a validation
 *
 */
public final class ValidationRegexp extends AbstractParserNode
{
    private boolean match = true;
    private boolean interpretAsRegExp = false;

    private String matchText;

    ValidationRegexp()
    {
        super();
    }

    public String getMatchText()
    {
        return matchText;
    }

    public boolean isInterpretAsRegExp()
    {
        return interpretAsRegExp;
    }

    public boolean isMatch()
    {
        return match;
    }

    protected void processAttributes(Element element) throws Exception
    {
        // Only the exact value false turns matching off; anything else, including False, keeps
        // true.
        if (getAttributeWithDefault(element, "match", "true").equals("false"))
        {
            this.match = false;
        }
        else
        {
            this.match = true;
        }

        // The reverse rule: only the exact value true switches regular-expression mode on.
        if (getAttributeWithDefault(element, "interpretAsRegExp", "false").equals("true"))
        {
            this.interpretAsRegExp = true;
        }
        else
        {
            this.interpretAsRegExp = false;
        }
    }

    protected void processElement(String name, Element element)
            throws Exception
    {
        if (name.equals("matchText"))
        {
           // A repeated matchText element overwrites the earlier one; with none, matchText stays
           // null.
           matchText = this.getNodeText(element);
        }
        else
        {
            throw new ParserException("Expected matchText");
        }

    }

	protected void processExclusion(String name, Element element) throws Exception {
		
	}
    /**
     * @param newInterpretAsRegExp The interpretAsRegExp to set.
     */
    void setInterpretAsRegExp(boolean newInterpretAsRegExp) {
        this.interpretAsRegExp = newInterpretAsRegExp;
    }
    /**
     * @param newMatch The match to set.
     */
    void setMatch(boolean newMatch) {
        this.match = newMatch;
    }
    /**
     * @param newMatchText The matchText to set.
     */
    void setMatchText(String newMatchText) {
        this.matchText = newMatchText;
    }


}
