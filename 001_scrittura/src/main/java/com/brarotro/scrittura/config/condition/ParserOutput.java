/*
 * Carries a parsed condition's WHERE text, ORDER BY text and referenced variable ids.
 */
package com.brarotro.scrittura.config.condition;

import java.util.HashMap;

public final class ParserOutput
{
    public HashMap tableVars;
    public String whereText;
    public String orderText;
}
