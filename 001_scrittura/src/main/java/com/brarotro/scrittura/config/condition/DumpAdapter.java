/*
 * Walks a parsed condition tree depth-first and writes SQL text into four writers: WHERE, ORDER
 * BY, select list and GROUP BY. A variable named CRID is written as is. Any other variable is
 * mapped through VariableNameMap to a numeric id and written as VAR<id>. That id is recorded in
 * tableVars, marked "w" for WHERE or select use and "g" for grouping; select and group ids also go
 * to selectCols. Keywords, separators and parentheses come from the in/out callbacks as nodes are
 * entered and left, so the text follows tree order.
 */
package com.brarotro.scrittura.config.condition;

import com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter;
import com.brarotro.scrittura.config.condition.node.AAndConjunction;
import com.brarotro.scrittura.config.condition.node.AAscDirection;
import com.brarotro.scrittura.config.condition.node.AAvgAggvar;
import com.brarotro.scrittura.config.condition.node.ACntAggvar;
import com.brarotro.scrittura.config.condition.node.ACondition;
import com.brarotro.scrittura.config.condition.node.ACubeWithType;
import com.brarotro.scrittura.config.condition.node.ADescDirection;
import com.brarotro.scrittura.config.condition.node.AGroupCond;
import com.brarotro.scrittura.config.condition.node.AGvar;
import com.brarotro.scrittura.config.condition.node.AMaxAggvar;
import com.brarotro.scrittura.config.condition.node.AMinAggvar;
import com.brarotro.scrittura.config.condition.node.AMoregvars;
import com.brarotro.scrittura.config.condition.node.AMorevars;
import com.brarotro.scrittura.config.condition.node.ANormalvar;
import com.brarotro.scrittura.config.condition.node.ANumberRhs;
import com.brarotro.scrittura.config.condition.node.AOrConjunction;
import com.brarotro.scrittura.config.condition.node.AOrderVar;
import com.brarotro.scrittura.config.condition.node.AParConditionPredOrSc;
import com.brarotro.scrittura.config.condition.node.AParvar;
import com.brarotro.scrittura.config.condition.node.ARealRhs;
import com.brarotro.scrittura.config.condition.node.ARollupWithType;
import com.brarotro.scrittura.config.condition.node.ASingleCondition;
import com.brarotro.scrittura.config.condition.node.AStringRhs;
import com.brarotro.scrittura.config.condition.node.AVariable;
import com.brarotro.scrittura.config.condition.node.Start;
import com.brarotro.scrittura.prodinst.VariableNameMap;
import com.brarotro.scrittura.util.NVLHelper;
import com.brarotro.scrittura.util.UpperHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public final class DumpAdapter extends DepthFirstAdapter
{
    /**
     * upper is applied to variable columns and string literals in WHERE text; nvl is applied only
     * to ORDER BY columns, and only when isOracle is true.
     */
    UpperHelper upper;
    NVLHelper nvl;

    Writer outWhere;
    Writer outOrder;
    HashMap tableVars;

    ArrayList selectCols;
    Writer outSelect;
    Writer outGroup;

    /**
     * The caller supplies every writer and the column list; UpperHelper is built with its
     * no-argument constructor rather than from a flag.
     */
    public DumpAdapter(Writer whr, Writer ord, HashMap tables, Writer sel, ArrayList cols, Writer grp)
    {
        outWhere = whr;
        outOrder = ord;
        tableVars = tables;
        outGroup = grp;
        outSelect = sel;
        selectCols = cols;

        upper = new UpperHelper();
        nvl = new NVLHelper(true);
    }

    /**
     * WHERE text, ORDER BY text and tableVars go to the caller; select and group output go to
     * fresh writers made here.
     */
    public DumpAdapter(Writer whr, Writer ord, HashMap tables, boolean useUpper)
    {
        outWhere = whr;
        outOrder = ord;
        tableVars = tables;
        outGroup = new StringWriter();
        outSelect = new StringWriter();
        selectCols = new ArrayList();

        upper = new UpperHelper(useUpper);
        nvl = new NVLHelper(true);
    }

    //
    // handle special cases
    //
    public void caseASingleCondition(ASingleCondition node)
    {
        // The custom output below runs only when the condition, variable and right-hand side are
        // all present; any other shape gets the default traversal.
        if (node.getCondition() != null && node.getVariable() != null && node.getRhs() != null)
        {
            boolean needNULL;
            boolean isOR;
            boolean isISNULL;
            String overrideRhs = null;
            // An empty or single-space literal is always written as ' ' and gets a NULL clause.
            // With "=", VAR7 = '' becomes (VAR7 = ' ' OR VAR7 IS NULL). With "<>" it becomes (VAR7
            // <> ' ' AND VAR7 IS NOT NULL).
            if ("''".equals(node.getRhs().toString().trim()) ||
                "' '".equals(node.getRhs().toString().trim()))
            {
                needNULL = true;
                isOR = node.getCondition().toString().trim().equals("=");
                isISNULL = node.getCondition().toString().trim().equals("=");
                overrideRhs = "' '";
            }
            else
            {
                // With a non-empty literal, "<>" also matches NULL: VAR7 <> 'X' becomes (VAR7 <>
                // 'X' OR VAR7 IS NULL). Every other operator gets no NULL clause.
                if (node.getCondition().toString().trim().equals("<>"))
                {
                    needNULL = true;
                    isOR = true;
                    isISNULL = true;
                }
                else
                {
                    needNULL = false;
                    isOR = false;
                    isISNULL = false;
                }
            }

            // CRID never gets a NULL clause, but an empty literal is still rewritten to ' '.
            if (node.getVariable().toString().trim().equals("CRID"))
                needNULL = false;

            write("(");
            // This case replaces the default traversal, so the in/out hooks are called here by
            // hand to keep the usual order.
            inASingleCondition(node);
            {
                // an empty string value is compared as ' ' (plus a NULL check below)
                node.getVariable().apply(this);
                node.getCondition().apply(this);
                // When the literal is overridden, the right-hand node is never visited, so ' ' is
                // written without passing through upper.
                if (overrideRhs != null)
                    write(overrideRhs);
                else
                    node.getRhs().apply(this);
            }
            outASingleCondition(node);
            if (needNULL)
            {
                write(isOR ? " OR " : " AND ");
                node.getVariable().apply(this);
                write(isISNULL ? " IS NULL " : " IS NOT NULL ");
            }
            write(")");
        }
        else
        {
            // The default traversal handles conditions with a missing part.
            super.caseASingleCondition(node);
        }
    }

    //
    // where variables
    //
    public void inAOrConjunction(AOrConjunction node)
    {
        // The keyword is written on entering the conjunction node, so it lands between the text
        // already written and whatever that node's children produce.
        write(" OR ");
    }

    public void inAAndConjunction(AAndConjunction node)
    {
        write(" AND ");
    }

    public void inAOrderVar(AOrderVar node)
    {
        // CRID is written as is. Other names become VAR<id> and, unlike WHERE variables, are not
        // added to tableVars.
        if (node.getVarname().getText().equals("CRID"))
        {
            writeOrder("CRID ");
        }
        else
        {
            Integer varId = VariableNameMap.getVariableId(node.getVarname().getText());
            // On Oracle the column is wrapped by doNVL and followed by a space. Otherwise plain
            // VAR<id> is written with no trailing space.
            if (nvl.isOracle())
                writeOrder(nvl.doNVL("VAR" + varId, varId) + " ");
            else
                writeOrder("VAR" + varId);
        }
    }

    public void inADescDirection(ADescDirection node)
    {
        writeOrder(" DESC");
    }

    public void inAAscDirection(AAscDirection node)
    {
        writeOrder(" ASC");
    }

    public void outAOrderVar(AOrderVar node)
    {
        // A ", " follows every order variable, so for x, y without Oracle the text ends as "VAR1,
        // VAR2, ".
        writeOrder(", ");
    }

    public void outAVariable(AVariable node)
    {
        if (node.getVarname().getText().equals("CRID"))
        {
            write("CRID ");
        }
        else
        {
            // put overwrites any earlier mark, so an id used in both GROUP BY and WHERE keeps
            // whichever mark was written last.
            Integer varId = VariableNameMap.getVariableId(node.getVarname().getText());
            tableVars.put(varId, "w");
            write(upper.doUpper("VAR" + varId) + " ");
        }
    }

    public void outANumberRhs(ANumberRhs node)
    {
        // Numeric literals are copied verbatim, padded with spaces, and never passed through
        // upper.
        write(" " + node.getNumber().getText() + " ");
    }

    public void outARealRhs(ARealRhs node)
    {
        write(" " + node.getReal().getText() + " ");
    }

    public void outAStringRhs(AStringRhs node)
    {
        // String literals go through the same upper helper as columns.
        write(" " + upper.doUpper(node.getString().getText()) + " ");
    }

    /**
     * Together with inAParConditionPredOrSc, wraps a parenthesised group as " ( ... ) ".
     */
    public void outAParConditionPredOrSc(AParConditionPredOrSc node)
    {
        write(" ) ");
    }

    public void inAParConditionPredOrSc(AParConditionPredOrSc node)
    {
        write(" ( ");
    }

    /**
     * The operator text is copied exactly as it was parsed.
     */
    public void outACondition(ACondition node)
    {
        write(node.getConditions().getText() + " ");
    }

    /**
     * Left empty; caseASingleCondition calls these hooks itself around its own output.
     */
    public void inASingleCondition(ASingleCondition node)
    {
    }

    public void outASingleCondition(ASingleCondition node)
    {
    }

    public void inStart(Start node)
    {
    }

    /**
     * An IOException is rethrown unchecked with only its message, so tree-walk methods need no
     * throws clause.
     */
    protected void write(String text)
    {
        try
        {
            outWhere.write(text);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex.getMessage());
        }
    }

    protected void writeOrder(String text)
    {
        try
        {
            outOrder.write(text);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex.getMessage());
        }
    }

    protected void writeGroup(String text)
    {
        try
        {
            outGroup.write(text);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex.getMessage());
        }
    }

    protected void writeSelect(String text)
    {
        try
        {
            outSelect.write(text);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex.getMessage());
        }
    }
    //
    // select
    //

    public void inAMinAggvar(AMinAggvar node)
    {
        // When an AParvar follows, its parenthesised variable completes the call, for example
        // MIN(VAR4).
        writeSelect("MIN");
    }

    public void inAMaxAggvar(AMaxAggvar node)
    {
        writeSelect("MAX");
    }

    public void inAAvgAggvar(AAvgAggvar node)
    {
        writeSelect("AVG");
    }

    public void inACntAggvar(ACntAggvar node)
    {
        writeSelect("COUNT");
    }

    /**
     * Writes "(VAR<id>)" and records the id in both tableVars and selectCols; CRID gives "(CRID )"
     * and records nothing.
     */
    public void inAParvar(AParvar node)
    {
        writeSelect("(");
        if (node.getVarname().getText().equals("CRID"))
        {
            writeSelect("CRID ");
        }
        else
        {
            Integer id = VariableNameMap.getVariableId(node.getVarname().getText());
            tableVars.put(id, "w");
            selectCols.add(id);
            writeSelect("VAR" + id);
        }
        writeSelect(")");
    }

    /**
     * Same as inAParvar without parentheses; selectCols may receive an id more than once.
     */
    public void inANormalvar(ANormalvar node)
    {
        if (node.getVarname().getText().equals("CRID"))
        {
            writeSelect("CRID ");
        }
        else
        {
            Integer id = VariableNameMap.getVariableId(node.getVarname().getText());
            tableVars.put(id, "w");
            selectCols.add(id);
            writeSelect("VAR" + id);
        }
    }

    public void inAMorevars(AMorevars node)
    {
        // Each further select variable is preceded by ", ".
        writeSelect(", ");
    }

    //
    // group by
    //

    public void inAGroupCond(AGroupCond node)
    {
        // " GROUP BY " is written once, before the first grouped variable.
        writeGroup(" GROUP BY ");
    }

    public void inAGvar(AGvar node)
    {
        if (node.getVarname().getText().equals("CRID"))
        {
            writeGroup("CRID ");
        }
        else
        {
            Integer id = VariableNameMap.getVariableId(node.getVarname().getText());

            // Group ids are marked "g", replacing any earlier "w" mark for the same id, and are
            // also added to selectCols.
            tableVars.put(id, "g");
            selectCols.add(id);
            writeGroup("VAR" + id);
        }
    }

    public void inAMoregvars(AMoregvars node)
    {
        // Each further grouped variable carries its own leading ", ", so the list has no trailing
        // separator.
        if (node.getVarname().getText().equals("CRID"))
        {
            writeGroup(", CRID ");
        }
        else
        {
            Integer id = VariableNameMap.getVariableId(node.getVarname().getText());

            tableVars.put(id, "g");
            selectCols.add(id);
            writeGroup(", VAR" + id);
        }
    }

    //
    // rollup/cube
    //

    public void inACubeWithType(ACubeWithType node)
    {
        // The modifier is appended after the group list: " WITH CUBE " here, " WITH ROLLUP " for
        // rollup.
        writeGroup(" WITH CUBE ");
    }

    public void inARollupWithType(ARollupWithType node)
    {
        writeGroup(" WITH ROLLUP ");
    }
}
