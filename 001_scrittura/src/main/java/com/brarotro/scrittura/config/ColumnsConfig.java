package com.brarotro.scrittura.config;

import java.util.ArrayList;

/**
 * Parallel lists, one entry per column, kept in step by index.
 */
public class ColumnsConfig
{
    /**
     * List of queue column labels.
     */
    public ArrayList labels = new ArrayList();
    /**
     * List of queue variables (columns).
     */
    public ArrayList vars = new ArrayList();
    /**
     * Column visibility.
     */
    public ArrayList visible = new ArrayList();
    /**
     * Column mandatoryness.
     */
    public ArrayList mandatory = new ArrayList();
    /**
     * Column visibility.
     */
    public ArrayList visibility = new ArrayList();
}
