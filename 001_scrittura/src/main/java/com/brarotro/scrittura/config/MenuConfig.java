package com.brarotro.scrittura.config;

import java.util.ArrayList;

/**
 * A record to store the menu configuration
 */
public final class MenuConfig
{
    /**
     * Queues are held untyped, in menu order.
     */
    public String name;
    public ArrayList queues = new ArrayList();
}
