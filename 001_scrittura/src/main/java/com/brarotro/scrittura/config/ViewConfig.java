/*
 * One view's settings as public strings; every field starts null.
 */
package com.brarotro.scrittura.config;

public final class ViewConfig
{
    public String name;
    public String type;
    public String view;
    public String frame = null;
    public String script;
    public String showOnSearch;
    public String validator;
}
