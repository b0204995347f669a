/*
 * Record of a report's name, id and cname, set once through the constructor.
 */
package com.brarotro.scrittura.config;

public final class ReportConfig
{
    public String name;
    public String id;
    public String cname;
    
    public ReportConfig(String name, String id, String cname)
    {
        this.name = name;
        this.id = id;
        this.cname = cname;
    }
}
