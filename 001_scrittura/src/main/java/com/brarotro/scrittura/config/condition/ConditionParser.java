/*
 * Converts a condition string into SQL fragments. The string is lexed and parsed into a syntax
 * tree, which is then walked by a DumpAdapter. The walk writes WHERE text and ORDER BY text and
 * records every referenced variable id in a map. The three results come back together in a
 * ParserOutput. main runs one sample condition and prints those three parts.
 */
package com.brarotro.scrittura.config.condition;

import com.brarotro.scrittura.config.condition.lexer.Lexer;
import com.brarotro.scrittura.config.condition.lexer.LexerException;
import com.brarotro.scrittura.config.condition.node.Start;
import com.brarotro.scrittura.config.condition.parser.Parser;
import com.brarotro.scrittura.config.condition.parser.ParserException;
import com.brarotro.tools.remote.OutputLogger;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Condition to SQL parser
 */
public final class ConditionParser
{

    /**
     * Parse a condition into SQL.
     * Throws exceptions!
     *
     * @param stringToParse Condition.
     * @param tableIdSeed   A number for the table index.
     * @param useUpper      <code>true</code> if all data should be upper-cased.
     * @return  Information about parsed condition.
     */
    public static ParserOutput parseConditionToSql(String stringToParse, int tableIdSeed, boolean useUpper)
            throws ParserException, LexerException, IOException
    {
        // The pushback buffer lets the lexer unread up to 100 characters while it looks ahead.
        PushbackReader r = new PushbackReader(new StringReader(stringToParse), 100);
        Lexer lex = new Lexer(r);
        Parser parse = new Parser(lex);
        // A syntax or token error throws here, before any output object exists, so a caller never
        // gets a partial result.
        Start start = parse.parse();
        StringWriter outWhere = new StringWriter();
        HashMap tableVars = new HashMap();
        StringWriter outOrder = new StringWriter();
        // This constructor sends select and group text to writers of its own, so only WHERE, ORDER
        // BY and the variable map reach the caller.
        DumpAdapter adapter = new DumpAdapter(outWhere, outOrder, tableVars, useUpper);
        // The depth-first walk fills outWhere, outOrder and tableVars in the order the tree's
        // nodes are visited.
        start.apply(adapter);
        // parser output
        ParserOutput out = new ParserOutput();
        out.tableVars = tableVars;
        out.whereText = outWhere.toString();
        out.orderText = outOrder.toString();
        return out;
    }

    public static void main(String[] args)
    {
        try
        {
            // The sample's SELECT list is parsed, but its text goes to the adapter's internal
            // writer and is never printed.
            ParserOutput po =
                parseConditionToSql("SELECT x, y, z "
                        + "WHERE (a=123 AND b=123) "
                        + "OR (a=456 AND b=456) "
                        + "ORDER BY x, y", 0, false);
            OutputLogger.println(po.whereText);
            OutputLogger.println(po.orderText);
            OutputLogger.println(po.tableVars.toString());
        }
        catch (ParserException e)
        {
            // getToken identifies the token at which parsing stopped.
            OutputLogger.println("Parse @ '" + e.getToken() + "': " + e.getMessage());
            e.printStackTrace();
        }
        catch (LexerException e)
        {
            OutputLogger.println("Lexer: " + e.getMessage());
            e.printStackTrace();
        }
        catch (IOException e)
        {
            OutputLogger.println("I/O: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
