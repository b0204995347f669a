/*
 * Column settings inherited from ColumnsConfig, plus a name for the set.
 */
package com.brarotro.scrittura.config;

public class ColumnSetConfig extends ColumnsConfig
{
    public String name;
}
