package com.brarotro.scrittura.config;

import com.brarotro.scrittura.config.condition.ConditionParser;
import com.brarotro.scrittura.config.condition.ParserOutput;
import com.brarotro.scrittura.config.condition.QueueTableDumpAdapter;

import gnu.regexp.RE;
import gnu.regexp.UncheckedRE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
 * Role entry; its SQL condition is built lazily from the raw condition text.
 */
public class RoleConfig implements Serializable
{
    private static final long serialVersionUID = -3784314401935799089L;
    /**
     * Logs under the ScritturaConfig category, not this class.
     */
    protected static Category log = Category.getInstance(ScritturaConfig.class.getName());

    /**
     * SQL variable to substitute with user's role.
     */
    protected static final String match2 = "('ROLEID')";
    /**
     * Pre-compiled regular expression to match SQL variable for user's role.
     * @see #match2
     */
    protected static final RE re2 = new UncheckedRE(match2, RE.REG_ICASE);
    
    /**
     * Whether the role condition SQL has already been generated.
     */
    protected boolean sqlGenerated;

    /**
     * Where condition SQL for this role.
     */
    protected String sqlWhere = "";

    /**
     * List of tables to reference in WHERE clause for this role.
     */
    protected HashMap sqlTables = new HashMap();

    /**
     * Views searched by QueueConfig.getView when overrides are included.
     */
    public ArrayList views = new ArrayList();
    public boolean override;
    public ParserOutput queueTableCondition = null;
    
    public interface RoleChecker
    {
        public boolean inRole(String role);
    }

    /**
     * Create the where SQL condition if required, returning it.
     *
     * @return
     */
    public String getSqlWhere()
    {
        // Unsynchronized check; buildSQL checks again under the lock, so the SQL is built once.
        if (!sqlGenerated)
            buildSQL();

        return sqlWhere;
    }

    /**
     * Set a condition created externally, marking the SQL as generated.
     *
     * @param sqlText
     */
    public void setSqlWhere(String sqlText)
    {
        // Marking generated first stops a later getter from rebuilding over this text.
        sqlGenerated = true;
        sqlWhere = sqlText;
    }

    /**
     * Create the where SQL condition if required, returning table information.
     *
     * @return
     */
    public HashMap getSqlTables()
    {
        // Tables are only filled by the build, so it must run before returning them.
        if (!sqlGenerated)
            buildSQL();

        return sqlTables;
    }

    /**
     * The id used to build search condition.
     */
    int condId;

    /**
     * The queue name to refer to.
     */
    String qcname;
    /**
     * May hold several roles joined by ';'; an empty string means no role.
     */
    String role = "";

    /**
     * Raw search condition.
     */
    String condition;

    /**
     * Build real SQL for search condition, if we haven't done it yet.
     */
    private synchronized void buildSQL()
    {
        // Second check under the lock, because two threads can pass the getter test together.
        if (sqlGenerated)
            return;
        // Valid until a parse problem is found; stays true for an empty condition.
        isValid = true;
        if (condition != null && condition.length() > 0)
        {
            try
            {
                // Parsed before the SQL pass; if it throws, the whole condition is dropped.
                queueTableCondition = QueueTableDumpAdapter.parseConditionToSql(condition);
                
                // condId seeds the table index used in the generated SQL.
                ParserOutput parserOut =
                        ConditionParser.parseConditionToSql(condition, condId, ScritturaConfig.getInstance().getUpper());

                if (parserOut != null)
                {
                    // Null texts become empty so the indexOf below cannot throw.
                    if (parserOut.orderText == null)
                        parserOut.orderText = "";
                    if (parserOut.whereText == null)
                        parserOut.whereText = "";
                    sqlWhere = parserOut.whereText;
                    sqlTables = parserOut.tableVars;

                    // Empty parentheses mean the parser produced no predicate, so the condition is
                    // dropped.
                    if (parserOut.whereText.indexOf("( )") >= 0)
                    {
                        log.error("Invalid sql returned from parser for: " + qcname + " sql='" + condition + "': role condition ignored");
                        sqlWhere = "";
                        isValid = false;
                    }
                }
                // Runs even when the condition was dropped; on an empty string it is harmless.
                // Example: role "A" turns ('ROLEID') into 'A'.
                sqlWhere = re2.substituteAll(sqlWhere, "'" + role + "'").trim();
            }
            catch (Exception exc)
            {
                // Any failure leaves an empty condition and marks the role invalid, but the role
                // itself is kept.
                log.error("Exception while parsing condition:'" + condition + "': role condition ignored: " + exc);
                sqlWhere = "";
                isValid = false;
            }
        }
        else
            sqlWhere = "";

        // Set on every path, including failures, so a bad condition is not parsed again.
        sqlGenerated = true;
    }

    /**
     * Check the validity of the role. It is invalid if conditional sql did not parse.
     * @return
     */
    public boolean isValid()
    {
        return isValid;
    }
    /**
     * Meaningful only after buildSQL has run; false before that.
     */
    boolean isValid;

    /**
     * Every ';'-separated role must be held. Example: "A;B" needs both A and B. An empty role
     * passes.
     */
    public boolean isInRole(RoleChecker checker)
    {
        StringTokenizer tok = new StringTokenizer(role, ";");
        while (tok.hasMoreTokens())
        {
            String single = tok.nextToken();
            if (!checker.inRole(single))
                return false;
        }
        return true;
    }
    
    public boolean isEmptyRole()
    {
        return role.equals("");
    }

    /**
     * Get this role's role text.
     * @return
     */
    public String getRole()
    {
        return role;
    }

    public String toString()
    {
        return "<ROLE role=" + role + (override ? ", override-global" : "") + (condition == null || "".equals(condition.trim()) ? "" : ", condition=\"" + condition + "\"") + ", mode=" + (readonly ? "read" : "write") + ">";
    }
    
    public boolean readonly = false;
}
