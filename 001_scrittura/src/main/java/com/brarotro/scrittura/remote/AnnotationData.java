package com.brarotro.scrittura.remote;

import java.io.Serializable;
import java.util.Date;

/**
 * Data Transfer Object for moving Annotations inside and outside the
 * EJB container.
 */
public final class AnnotationData implements Serializable
{
    public Integer annotationId;

    public Integer prodinstId;

    public String user;

    public Date timestamp;

    public String timestampText;

    public String thread;

    public String text;
}
