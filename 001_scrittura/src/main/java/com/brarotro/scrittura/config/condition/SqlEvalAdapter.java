/*
 * Evaluates a parsed condition to true or false against variable values supplied by a
 * ValueFetcher. Parsed trees are cached in a static map keyed by the condition string; the map is
 * shared by all instances and nothing here clears it. During the walk, the variable and literal
 * hooks fill lVal and rVal, and outACondition records the operator. outASingleCondition compares
 * the operands into bLhs, and the AConjCond hooks use two stacks to combine that result with the
 * one saved before the subtree. eval returns bLhs as it stands when the walk ends.
 */
package com.brarotro.scrittura.config.condition;

import com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter;
import com.brarotro.scrittura.config.condition.lexer.Lexer;
import com.brarotro.scrittura.config.condition.lexer.LexerException;
import com.brarotro.scrittura.config.condition.node.AAndConjunction;
import com.brarotro.scrittura.config.condition.node.ACondition;
import com.brarotro.scrittura.config.condition.node.AConjCond;
import com.brarotro.scrittura.config.condition.node.ANumberRhs;
import com.brarotro.scrittura.config.condition.node.AOrConjunction;
import com.brarotro.scrittura.config.condition.node.ARealRhs;
import com.brarotro.scrittura.config.condition.node.ASingleCondition;
import com.brarotro.scrittura.config.condition.node.AStringRhs;
import com.brarotro.scrittura.config.condition.node.AVariable;
import com.brarotro.scrittura.config.condition.node.Start;
import com.brarotro.scrittura.config.condition.parser.Parser;
import com.brarotro.scrittura.config.condition.parser.ParserException;
import com.brarotro.tools.expr.ExprValue;
import com.brarotro.tools.expr.ValueFetcher;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Stack;

import org.apache.log4j.Category;

public final class SqlEvalAdapter extends DepthFirstAdapter {
	
    static Category log = Category.getInstance(SqlEvalAdapter.class);
    ValueFetcher vars;
    /**
     * Saves bLhs on entry to each conjunctive subtree; each push is paired with a pop on exit from
     * the same node.
     */
    Stack lhsStack= new Stack();
    /**
     * Saves the enclosing AND/OR flag, so the conjunction chosen inside a nested subtree does not
     * leak out of it.
     */
    Stack conjStack= new Stack();
    /**
     * Result of the latest comparison or combined subtree; this is also the value eval returns.
     */
    boolean bLhs= false;
    boolean bRhs= false;
    
    boolean bConjIsAnd= true;
    ExprValue lVal, rVal;
    String sCurrentOp= "";
    private static HashMap parsedConditions = new HashMap();
    
    public boolean eval(String condition) 
        throws ParserException, LexerException, IOException {
        // Looks up the exact string, so conditions that differ only in whitespace get separate
        // cache entries.
        Start start = (Start)parsedConditions.get(condition);
		if (start == null) {
	        PushbackReader r= new PushbackReader(
	            new StringReader(condition), 100);
	        Lexer lex= new Lexer(r);
	        Parser parse= new Parser(lex);
			start = parse.parse();
			parsedConditions.put(condition, start);
		}
        // The walk reuses this instance's fields; the stacks stay balanced across eval calls
        // unless a hook throws partway through.
        start.apply(this);
        return bLhs;
    }
    
    public SqlEvalAdapter(ValueFetcher fetcher) {
        vars= fetcher;
    }
    
    /* (non-Javadoc)
     * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#inAOrConjunction(com.brarotro.scrittura.config.condition.node.AOrConjunction)
     */
    public void inAOrConjunction(AOrConjunction node) {
        bConjIsAnd= false;
    }
    
    /* (non-Javadoc)
     * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#inAAndConjunction(com.brarotro.scrittura.config.condition.node.AAndConjunction)
     */
    public void inAAndConjunction(AAndConjunction node) {
        bConjIsAnd= true;
    }
    
    /* (non-Javadoc)
     * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#outAVariable(com.brarotro.scrittura.config.condition.node.AVariable)
     */
    public void outAVariable(AVariable node) {
        String name= node.getVarname().getText();
        lVal= vars.getVariableValue(name);
    }

    /* (non-Javadoc)
     * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#outANumberRhs(com.brarotro.scrittura.config.condition.node.ANumberRhs)
     */
    public void outANumberRhs(ANumberRhs node) {
        // Parsed as an int, so a literal outside the int range throws NumberFormatException.
        rVal= new ExprValue(Integer.parseInt(node.getNumber().getText()));
    }

    /* (non-Javadoc)
     * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#outARealRhs(com.brarotro.scrittura.config.condition.node.ARealRhs)
     */
    public void outARealRhs(ARealRhs node) {
        rVal= new ExprValue(Double.parseDouble(node.getReal().getText()));
    }
    
    /* (non-Javadoc)
     * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#outAStringRhs(com.brarotro.scrittura.config.condition.node.AStringRhs)
     */
    public void outAStringRhs(AStringRhs node)  {
        String str= node.getString().getText();
        // Drops the first and last characters, so a token 'abc' becomes abc; a token shorter than
        // two characters makes substring throw.
        str= str.substring(1, str.length()-1);
        rVal= new ExprValue(str);
    }
    
	public void outACondition(ACondition node) {
	    sCurrentOp= node.getConditions().getText();
	}
    
    public void inASingleCondition(ASingleCondition node){}
	public void outASingleCondition(ASingleCondition node) {
	    // Starts false, so an operator matched by none of the branches below, other than LIKE,
	    // yields false.
	    bLhs= false;
        if (sCurrentOp.equals("=")) {
            // Equality tests use ExprValue.equals, while the ordering operators test the sign of
            // compareTo.
            if (lVal.equals(rVal))
                bLhs= true;
        }
        else if (sCurrentOp.equals("<>")) {
            if (!lVal.equals(rVal))
                bLhs= true;
        }
        else if (sCurrentOp.equals(">")) {
            if (lVal.compareTo(rVal)>0)
                bLhs= true;
        }
        else if (sCurrentOp.equals(">=")) {
            if (lVal.compareTo(rVal)>=0)
                bLhs= true;
        }
        else if (sCurrentOp.equals("<")) {
            if (lVal.compareTo(rVal)<0)
                bLhs= true;
        }
        else if (sCurrentOp.equals("<=")) {
            if (lVal.compareTo(rVal)<=0)
                bLhs= true;
        }
        else if (sCurrentOp.equalsIgnoreCase("LIKE")) {
        		log.warn("LIKE Expressions not handled");
        		throw new RuntimeException ("LIKE Expressions not handled");
        	}
	    
	    // Cleared so that an operand from this comparison is not reused by the next one.
	    lVal= null;
	    rVal= null;
        log.debug(node.toString() + " = " + bLhs);
	}

    public void inAConjCond(AConjCond node) {
        // bLhs here holds the result computed before this subtree, which becomes the left operand
        // of the coming conjunction.
        lhsStack.push(new Boolean(bLhs));
        conjStack.push(new Boolean(bConjIsAnd));
        // Reset so that a subtree that visits no conjunction node combines with AND.
        bConjIsAnd = true;
	}
    
    public void outAConjCond(AConjCond node) {
        // If the saved left value is true and the subtree left false, AND gives false and OR gives
        // true.
        bRhs= bLhs;
        Boolean b= (Boolean) lhsStack.pop();
        bLhs= b.booleanValue();
        if (bConjIsAnd)
            bLhs= bLhs && bRhs;
        else
            bLhs= bLhs || bRhs;
        log.debug(node.toString() + " = " + bLhs);
        // Restores the enclosing flag after this node has used its own.
        b = (Boolean) conjStack.pop();
        bConjIsAnd = b.booleanValue(); 
	}
}
