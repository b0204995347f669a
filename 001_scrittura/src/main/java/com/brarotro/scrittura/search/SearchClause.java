/*
 * Stores one clause as four lists of strings (variables, operators, input values and and/or links)
 * plus one link string for the clause as a whole. Each list grows separately through its add
 * method and is read by size or by index. Only setInputValue changes an element that is already
 * there.
 */
package com.brarotro.scrittura.search;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class represents one of the "where" clauses used
 * in a variable search. One or more clauses can be used
 * in a single search, and clauses can be linked using
 * "and" or "or".
 */
public class SearchClause implements Serializable {

    /**
     * Nothing here keeps the four list sizes equal, so reading them by one shared index relies on
     * callers having added to each of them.
     */
    private ArrayList      variableList;
    private ArrayList      operatorList;
    private ArrayList      inputValueList;
    private ArrayList      andOrList;
    private String         clauseAndOr;

    public SearchClause() {
        variableList    = new ArrayList();
        operatorList    = new ArrayList();
        inputValueList  = new ArrayList();
        andOrList       = new ArrayList();
        clauseAndOr     = "";
    }

    /**
     * Keeps the given lists by reference, so later changes made by the caller show up here; a null
     * list makes the matching size and get methods throw NullPointerException.
     */
    public SearchClause(ArrayList variableList, ArrayList operatorList, ArrayList inputValueList, ArrayList andOrList, String clauseAndOr) {
        this.variableList   = variableList;
        this.operatorList   = operatorList;
        this.inputValueList = inputValueList;
        this.andOrList 		= andOrList;
        this.clauseAndOr 	= clauseAndOr;
    }

    public int getVariableListSize() {
        return variableList.size();
    }

    public int getOperatorListSize() {
        return operatorList.size();
    }

    public int getInputValueListSize() {
        return inputValueList.size();
    }

    public int getAndOrListSize() {
        return andOrList.size();
    }


    /**
     * Returns the internal list itself, so changes made through it alter this clause.
     */
    public ArrayList getVariableList() {
        return variableList;
    }
    
    public ArrayList getOperatorList() {
        return operatorList;
    }
    
    public ArrayList getInputValueList() {
        return inputValueList;
    }
    
    public ArrayList getAndOrList() {
        return andOrList;
    }

    /**
     * Each element is cast to String, and idx must be below the matching size getter or ArrayList
     * throws IndexOutOfBoundsException.
     */
    public String getVariable(int idx) {
        return (String) variableList.get(idx);
    };
    
    public String getOperator(int idx) {
        return (String) operatorList.get(idx);
    };
    
    public String getInputValue(int idx) {
        return (String) inputValueList.get(idx);
    };
    
    public String getAndOr(int idx) {
        return (String) andOrList.get(idx);
    };    

    public String getClauseAndOr() {
        return clauseAndOr;
    }


    public void addVariable(String searchVariable) {
        variableList.add(searchVariable);
    }
    
    public void addOperator(String searchOperator) {
        operatorList.add(searchOperator);
    }
    
    public void addInputValue(String searchInputField) {
        inputValueList.add(searchInputField);
    }
    
    public void addAndOr(String searchAndOr) {
        andOrList.add(searchAndOr);
    }    

    public void setClauseAndOr(String clauseAndOr) {
        this.clauseAndOr = clauseAndOr;
    }

    /**
     * Update the filter value at the given position.
     */
    public void setInputValue(int idx, String value) {
    	// ArrayList.set does not grow the list, so idx must already be below
    	// getInputValueListSize().
    	inputValueList.set(idx, value);
    	
    }

}
