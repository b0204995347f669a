package com.brarotro.scrittura.config;

import java.util.ArrayList;

/**
 * A record to store a search category with its read and write roles
 */
public final class SearchConfig
{
    /**
     * Read and write roles are kept in separate untyped lists.
     */
    public ArrayList readRoles = new ArrayList();
    public ArrayList writeRoles = new ArrayList();
    public String category;
}
