package com.brarotro.scrittura.config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Queue definition; columns come from the inherited lists.
 */
public final class QueueConfig extends ColumnsConfig
{
    public String name;
    public String displayName;
    public ArrayList activity = new ArrayList();
    public boolean override;
    public ArrayList roles = new ArrayList();
    public ArrayList views = new ArrayList();
    public ArrayList additionalVariables = new ArrayList();
    public HashMap hVarAscDesc = new HashMap();
    /**
     * The no. of additional columns to show.
     */
    public int maxOptionalColumnsNo;
    
    
    /**
     * View type - for viewing.
     */
    public static final String QTYPE_VIEW = "view";
    /**
     * View type - for editing.
     */
    public static final String QTYPE_EDIT = "edit";
    /**
     * View type - bulk.
     */
    public static final String QTYPE_BULK = "bulk";
    
    /**
     * View type - custom.
     */
    public static final String QTYPE_CUSTOM = "custom";

    /**
     * Get a view with a given name from the queue configuration.
     *
     * @param forView          name of the view
     * @param includeOverride  also search the views of the queue's roles
     * @return the view, or <code>null</code> if none matches
     */
    public ViewConfig getView(String forView, boolean includeOverride)
    {
        // Views of the queue itself win over any role view with the same name.
        for (int i = 0; i < views.size(); i++)
        {
            ViewConfig viewCfg = (ViewConfig) views.get(i);
            if (viewCfg.name.equals(forView))
                return viewCfg;           
        }
        // Role views are searched in role order, so the first role holding the name wins.
        if (includeOverride)
        {
            for (int i = 0; i < roles.size(); i++)
            {
                RoleConfig roleCfg = (RoleConfig) roles.get(i);
                for (int j = 0; j < roleCfg.views.size(); j++)
                {
                    ViewConfig viewCfg = (ViewConfig) roleCfg.views.get(j);
                    // A view with a null name throws here.
                    if (viewCfg.name.equals(forView))
                        return viewCfg;
                }
            }
        }
        // Also returned when views and roles are both empty.
        return null;
    }
}
