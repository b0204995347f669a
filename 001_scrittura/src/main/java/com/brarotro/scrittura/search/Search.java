/*
 * Holds one saved search definition as a serializable bean. It keeps the where-clauses, the names
 * of the variables, annotations and information items to display, and sort-direction strings,
 * together with a name, description, result type, SQL text, page size and two flags. Each list
 * grows only through its add method and is read back by size or by index. No method here builds or
 * runs the SQL; the sql field is only stored and returned. For serialization to succeed, every
 * element put in the lists must itself be serializable.
 */
package com.brarotro.scrittura.search;

import java.io.Serializable;
import java.util.ArrayList;

public class Search implements Serializable {

    /**
     * Holds SearchClause objects; getClause casts each element, so anything else added through the
     * raw list fails with ClassCastException when it is read back.
     */
    private ArrayList               clauseList                  = new ArrayList();
    private ArrayList               variablesToDisplayList      = new ArrayList();
    private ArrayList               annotationsToDisplayList    = new ArrayList();
    private ArrayList               informationToDisplayList       = new ArrayList();
    private ArrayList               informationToDisplayAscDescList = new ArrayList();
    private ArrayList               ascDescList                 = new ArrayList();
    private String                  name                        = "";
    private String                  description                 = "";
    private String                  resultType                  = "";
    private String                  sql                         = "";
    /**
     * Starts at DEFAULT_RESULTS_PER_PAGE, which is a compile-time constant, so it is already 20
     * when this initializer runs even though it is declared further down.
     */
    private int                     resultsPerPage              = DEFAULT_RESULTS_PER_PAGE;
    private boolean                 isDefault                   = false;
    private boolean                 includeArchive              = false;

    public final static int         DEFAULT_RESULTS_PER_PAGE    = 20;
    
    public Search() {
    }

    public int getClauseListSize() {
        return clauseList.size();
    }

    public int getVariablesToDisplayListSize() {
        return variablesToDisplayList.size();
    }

    public int getAnnotationsToDisplayListSize() {
        return annotationsToDisplayList.size();
    }

    public int getAscDescListSize() {
        return ascDescList.size();
    }


    /**
     * Returns the internal list itself, not a copy, so adding or removing through it changes this
     * Search and what the size getters report.
     */
    public ArrayList getClauseList() {
        return clauseList;
    }

    public ArrayList getVariablesToDisplayList() {
        return variablesToDisplayList;
    }

    public ArrayList getAnnotationsToDisplayList() {
        return annotationsToDisplayList;
    }

    public ArrayList getAscDescList() {
        return ascDescList;
    }
    
    /**
     * idx must be in 0 to getClauseListSize()-1, or ArrayList throws IndexOutOfBoundsException.
     */
    public SearchClause getClause(int idx) {
        return (SearchClause) clauseList.get(idx);
    };

    public String getSQL() {
        return sql;
    }
    
    public boolean isDefault() {
        return isDefault;
    }

    public boolean isArchiveIncluded() {
        return includeArchive;
    }

    /**
     * Elements are cast to String, so a non-String element put in through
     * getVariablesToDisplayList fails here with ClassCastException.
     */
    public String getVariableToDisplay(int idx) {
        return (String) variablesToDisplayList.get(idx);
    }

    public String getAnnotationToDisplay(int idx) {
        return (String) annotationsToDisplayList.get(idx);
    }

    public String getAscDesc(int idx) {
        return (String) ascDescList.get(idx);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
    
    public String getResultType() {
        return resultType;
    }
    
    public int getResultsPerPage() {
        return resultsPerPage;
    }
       
    
    /**
     * Appends without checking for duplicates or null, so clauses keep their insertion order.
     */
    public void addClause(SearchClause sc) {
        clauseList.add(sc);
    }

    public void addVariableToDisplay(String varName) {
        variablesToDisplayList.add(varName);
    }
    
    public void addAnnotationToDisplay(String varName) {
        annotationsToDisplayList.add(varName);
    }

    public void addAscDesc(String value) {
        ascDescList.add(value);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    /**
     * No range check is made, so zero or negative values are stored as given.
     */
    public void setResultsPerPage(int resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault; 
    }

    public void setArchiveIncluded(boolean includeAll) {
        this.includeArchive = includeAll;
    }

    public void setSQL(String sql) {
        this.sql = sql;
    }

    /**
     * The two information lists have no list getters; they are reachable only through add, size
     * and index access.
     */
    public void addInformationToDisplay(String varName) {
		informationToDisplayList.add(varName);
	}

	public void addInformationToDisplayAscDesc(String varName) {
		informationToDisplayAscDescList.add(varName);
	}
	
	public int getInformationToDisplayListSize() {
        return informationToDisplayList.size();
    }

    public int getInformationToDisplayAscDescListSize() {
        return informationToDisplayAscDescList.size();
    }

    public String getInformationToDisplay(int idx) {
        return (String) informationToDisplayList.get(idx);
    }

    public String getInformationToDisplayAscDesc(int idx) {
        return (String) informationToDisplayAscDescList.get(idx);
    }
    
	/**
	 * ArrayList.contains compares with String.equals, so the match is exact and case-sensitive.
	 */
	public boolean containsVariableToDisplay(String varName) {
		return variablesToDisplayList.contains(varName);
	}

	public boolean containsAnnotationToDisplay(String varName) {
		return annotationsToDisplayList.contains(varName);
	}

}
