package com.brarotro.scrittura.config;

/**
 * A record to store a signing user's name, title and image path.
 */
public final class Signatory
{
    /**
     * Record of a signing user; all fields are optional strings.
     */
    public String id;
    public String name;
    public String title;
    public String image;
}
