package com.brarotro.scrittura.config;

import java.util.ArrayList;

/**
 * A record to store the information as which search variables are
 * viewable by given roles. And are as such the search variables
 * that users in those roles are allowed to search.
 */
public final class SearchVarConfig
{
    /**
     * A variable's name and label, with the roles allowed to search it.
     */
    public String name;
    public String displayName;
    public boolean quicksearch = false;
    public ArrayList roles = new ArrayList();
}
