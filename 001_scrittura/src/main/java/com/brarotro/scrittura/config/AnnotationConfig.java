/*
 * Plain record holding an annotation's read-role and write-role lists and a thread name.
 */
package com.brarotro.scrittura.config;

import java.util.ArrayList;

/**
 * The annotation configuration record
 */
public final class AnnotationConfig
{
    public ArrayList readRoles = new ArrayList();
    public ArrayList writeRoles = new ArrayList();
    public String threadName;
}
