/*
 * Walks a parsed condition tree (select, where, group-by and order-by clauses) depth first,
 * visiting each node's children from last to first, so that a node's rightmost part is reached
 * before its leftmost. Every node type has three methods. The case method calls the in hook,
 * applies each child to this same adapter, then calls the out hook. The per-type hooks pass to
 * defaultIn and defaultOut, which do nothing, so a subclass acts by overriding hooks and the
 * traversal order stays here. The adapter keeps no state of its own, and absent optional children
 * are skipped without skipping the node's own hooks.
 */
package com.brarotro.scrittura.config.condition.analysis;

import com.brarotro.scrittura.config.condition.node.AAggvarSelectVar;
import com.brarotro.scrittura.config.condition.node.AAndConjunction;
import com.brarotro.scrittura.config.condition.node.AAscDirection;
import com.brarotro.scrittura.config.condition.node.AAvgAggvar;
import com.brarotro.scrittura.config.condition.node.ACntAggvar;
import com.brarotro.scrittura.config.condition.node.ACondition;
import com.brarotro.scrittura.config.condition.node.AConjCond;
import com.brarotro.scrittura.config.condition.node.ACubeWithType;
import com.brarotro.scrittura.config.condition.node.ADescDirection;
import com.brarotro.scrittura.config.condition.node.AExtraOrderVar;
import com.brarotro.scrittura.config.condition.node.AGlist;
import com.brarotro.scrittura.config.condition.node.AGroupCond;
import com.brarotro.scrittura.config.condition.node.AGvar;
import com.brarotro.scrittura.config.condition.node.AMaxAggvar;
import com.brarotro.scrittura.config.condition.node.AMinAggvar;
import com.brarotro.scrittura.config.condition.node.AMoregvars;
import com.brarotro.scrittura.config.condition.node.AMorevars;
import com.brarotro.scrittura.config.condition.node.ANormalvar;
import com.brarotro.scrittura.config.condition.node.ANormvarSelectVar;
import com.brarotro.scrittura.config.condition.node.ANumberRhs;
import com.brarotro.scrittura.config.condition.node.AOnevar;
import com.brarotro.scrittura.config.condition.node.AOrConjunction;
import com.brarotro.scrittura.config.condition.node.AOrderCond;
import com.brarotro.scrittura.config.condition.node.AOrderVar;
import com.brarotro.scrittura.config.condition.node.AParConditionPredOrSc;
import com.brarotro.scrittura.config.condition.node.AParvar;
import com.brarotro.scrittura.config.condition.node.APredicatePredOrSc;
import com.brarotro.scrittura.config.condition.node.ARealRhs;
import com.brarotro.scrittura.config.condition.node.ARollupWithType;
import com.brarotro.scrittura.config.condition.node.ASearchCondition;
import com.brarotro.scrittura.config.condition.node.ASelectCond;
import com.brarotro.scrittura.config.condition.node.ASingleCondition;
import com.brarotro.scrittura.config.condition.node.AStringRhs;
import com.brarotro.scrittura.config.condition.node.ASubAggvar;
import com.brarotro.scrittura.config.condition.node.AVariable;
import com.brarotro.scrittura.config.condition.node.AVarlist;
import com.brarotro.scrittura.config.condition.node.AWhereCond;
import com.brarotro.scrittura.config.condition.node.AWithCond;
import com.brarotro.scrittura.config.condition.node.Node;
import com.brarotro.scrittura.config.condition.node.PConjCond;
import com.brarotro.scrittura.config.condition.node.PExtraOrderVar;
import com.brarotro.scrittura.config.condition.node.PMoregvars;
import com.brarotro.scrittura.config.condition.node.PMorevars;
import com.brarotro.scrittura.config.condition.node.Start;

/**
 * Subclass this and override the in/out hooks rather than the case methods, unless the child order
 * itself must change; an overridden case method that skips apply on a child hides that whole
 * subtree from every hook.
 */
public class ReversedDepthFirstAdapter extends AnalysisAdapter
{
    /**
     * Runs before any part of the tree is visited; by default it only forwards to defaultIn, like
     * every other in hook here.
     */
    public void inStart(Start node)
    {
        defaultIn(node);
    }

    public void outStart(Start node)
    {
        defaultOut(node);
    }

    /**
     * Shared fallback for every in hook; overriding it reaches all node types whose own in hook is
     * left alone, which is the cheapest way to act on every node before its children.
     */
    public void defaultIn(Node node)
    {
        // Do nothing
    }

    /**
     * Shared fallback for every out hook; it runs after a node's children have all been visited,
     * so a subclass can collect results from the subtree here.
     */
    public void defaultOut(Node node)
    {
        // Do nothing
    }

    /**
     * Entry point for a whole parse; unlike the other case methods it applies its two children
     * without a null check, so both must be present.
     */
    @Override
    public void caseStart(Start node)
    {
        inStart(node);
        // The end-of-file token is visited before the search condition because children go last to
        // first; a hook that expects the condition first must not rely on the token.
        node.getEOF().apply(this);
        node.getPSearchCondition().apply(this);
        outStart(node);
    }

    public void inASearchCondition(ASearchCondition node)
    {
        defaultIn(node);
    }

    public void outASearchCondition(ASearchCondition node)
    {
        defaultOut(node);
    }

    /**
     * Visits the four clauses in the order order-by, group-by, where, select, each only if
     * present.
     */
    @Override
    public void caseASearchCondition(ASearchCondition node)
    {
        inASearchCondition(node);
        // Each clause is optional, so a null clause is passed over; a query with only a select
        // part reaches just caseASelectCond between the in and out hooks of this node.
        if(node.getOrderCond() != null)
        {
            node.getOrderCond().apply(this);
        }
        if(node.getGroupCond() != null)
        {
            node.getGroupCond().apply(this);
        }
        if(node.getWhereCond() != null)
        {
            node.getWhereCond().apply(this);
        }
        if(node.getSelectCond() != null)
        {
            node.getSelectCond().apply(this);
        }
        outASearchCondition(node);
    }

    public void inASelectCond(ASelectCond node)
    {
        defaultIn(node);
    }

    public void outASelectCond(ASelectCond node)
    {
        defaultOut(node);
    }

    /**
     * Visits the where token, then the variable list, then the select token, again last to first.
     */
    @Override
    public void caseASelectCond(ASelectCond node)
    {
        inASelectCond(node);
        if(node.getWhere() != null)
        {
            node.getWhere().apply(this);
        }
        if(node.getVarlist() != null)
        {
            node.getVarlist().apply(this);
        }
        if(node.getSelect() != null)
        {
            node.getSelect().apply(this);
        }
        outASelectCond(node);
    }

    public void inAVarlist(AVarlist node)
    {
        defaultIn(node);
    }

    public void outAVarlist(AVarlist node)
    {
        defaultOut(node);
    }

    /**
     * Visits the trailing list of extra variables from the end backwards, then the single leading
     * variable.
     */
    @Override
    public void caseAVarlist(AVarlist node)
    {
        inAVarlist(node);
        {
            // Iterates over an array taken from the list before any child is visited, so the loop
            // bounds are fixed at its start.
            Object temp[] = node.getMorevars().toArray();
            // Counts down from the last index; with three entries, i takes 2, 1, 0 in turn. An
            // empty list gives length 0 and the loop body never runs.
            for(int i = temp.length - 1; i >= 0; i--)
            {
                ((PMorevars) temp[i]).apply(this);
            }
        }
        // The single variable is visited after all extra ones, since it precedes them in the list
        // this adapter walks backwards.
        if(node.getOnevar() != null)
        {
            node.getOnevar().apply(this);
        }
        outAVarlist(node);
    }

    public void inAOnevar(AOnevar node)
    {
        defaultIn(node);
    }

    public void outAOnevar(AOnevar node)
    {
        defaultOut(node);
    }

    /**
     * Wrapper for the first variable of a select list; it visits the select variable if present.
     */
    @Override
    public void caseAOnevar(AOnevar node)
    {
        inAOnevar(node);
        if(node.getSelectVar() != null)
        {
            node.getSelectVar().apply(this);
        }
        outAOnevar(node);
    }

    public void inAMorevars(AMorevars node)
    {
        defaultIn(node);
    }

    public void outAMorevars(AMorevars node)
    {
        defaultOut(node);
    }

    /**
     * Visits the variable before its comma, the reverse of how the pair is held.
     */
    @Override
    public void caseAMorevars(AMorevars node)
    {
        inAMorevars(node);
        if(node.getSelectVar() != null)
        {
            node.getSelectVar().apply(this);
        }
        // The comma token is still applied, so hooks for tokens also fire for separators.
        if(node.getComma() != null)
        {
            node.getComma().apply(this);
        }
        outAMorevars(node);
    }

    public void inAAggvarSelectVar(AAggvarSelectVar node)
    {
        defaultIn(node);
    }

    public void outAAggvarSelectVar(AAggvarSelectVar node)
    {
        defaultOut(node);
    }

    /**
     * A select variable that is an aggregate; it defers to the aggregate node if present.
     */
    @Override
    public void caseAAggvarSelectVar(AAggvarSelectVar node)
    {
        inAAggvarSelectVar(node);
        if(node.getAggvar() != null)
        {
            node.getAggvar().apply(this);
        }
        outAAggvarSelectVar(node);
    }

    public void inANormvarSelectVar(ANormvarSelectVar node)
    {
        defaultIn(node);
    }

    public void outANormvarSelectVar(ANormvarSelectVar node)
    {
        defaultOut(node);
    }

    /**
     * A select variable that is a plain variable; it defers to that variable node if present.
     */
    @Override
    public void caseANormvarSelectVar(ANormvarSelectVar node)
    {
        inANormvarSelectVar(node);
        if(node.getNormalvar() != null)
        {
            node.getNormalvar().apply(this);
        }
        outANormvarSelectVar(node);
    }

    public void inANormalvar(ANormalvar node)
    {
        defaultIn(node);
    }

    public void outANormalvar(ANormalvar node)
    {
        defaultOut(node);
    }

    /**
     * Visits the variable name token only.
     */
    @Override
    public void caseANormalvar(ANormalvar node)
    {
        inANormalvar(node);
        if(node.getVarname() != null)
        {
            node.getVarname().apply(this);
        }
        outANormalvar(node);
    }

    public void inAParvar(AParvar node)
    {
        defaultIn(node);
    }

    public void outAParvar(AParvar node)
    {
        defaultOut(node);
    }

    /**
     * Visits the right parenthesis, then the name, then the left parenthesis, so the closing
     * bracket is seen first.
     */
    @Override
    public void caseAParvar(AParvar node)
    {
        inAParvar(node);
        if(node.getRPar() != null)
        {
            node.getRPar().apply(this);
        }
        if(node.getVarname() != null)
        {
            node.getVarname().apply(this);
        }
        if(node.getLPar() != null)
        {
            node.getLPar().apply(this);
        }
        outAParvar(node);
    }

    public void inAMinAggvar(AMinAggvar node)
    {
        defaultIn(node);
    }

    public void outAMinAggvar(AMinAggvar node)
    {
        defaultOut(node);
    }

    /**
     * For each aggregate form, the parenthesised variable is visited before the function keyword
     * token.
     */
    @Override
    public void caseAMinAggvar(AMinAggvar node)
    {
        inAMinAggvar(node);
        if(node.getParvar() != null)
        {
            node.getParvar().apply(this);
        }
        if(node.getMin() != null)
        {
            node.getMin().apply(this);
        }
        outAMinAggvar(node);
    }

    public void inAMaxAggvar(AMaxAggvar node)
    {
        defaultIn(node);
    }

    public void outAMaxAggvar(AMaxAggvar node)
    {
        defaultOut(node);
    }

    /**
     * Same shape as the min case: parenthesised variable first, keyword token second.
     */
    @Override
    public void caseAMaxAggvar(AMaxAggvar node)
    {
        inAMaxAggvar(node);
        if(node.getParvar() != null)
        {
            node.getParvar().apply(this);
        }
        if(node.getMax() != null)
        {
            node.getMax().apply(this);
        }
        outAMaxAggvar(node);
    }

    public void inASubAggvar(ASubAggvar node)
    {
        defaultIn(node);
    }

    public void outASubAggvar(ASubAggvar node)
    {
        defaultOut(node);
    }

    /**
     * Visits the parenthesised variable, then the token returned by getSum.
     */
    @Override
    public void caseASubAggvar(ASubAggvar node)
    {
        inASubAggvar(node);
        if(node.getParvar() != null)
        {
            node.getParvar().apply(this);
        }
        if(node.getSum() != null)
        {
            node.getSum().apply(this);
        }
        outASubAggvar(node);
    }

    public void inAAvgAggvar(AAvgAggvar node)
    {
        defaultIn(node);
    }

    public void outAAvgAggvar(AAvgAggvar node)
    {
        defaultOut(node);
    }

    /**
     * Same order as the other aggregates: variable, then the avg keyword.
     */
    @Override
    public void caseAAvgAggvar(AAvgAggvar node)
    {
        inAAvgAggvar(node);
        if(node.getParvar() != null)
        {
            node.getParvar().apply(this);
        }
        if(node.getAvg() != null)
        {
            node.getAvg().apply(this);
        }
        outAAvgAggvar(node);
    }

    public void inACntAggvar(ACntAggvar node)
    {
        defaultIn(node);
    }

    public void outACntAggvar(ACntAggvar node)
    {
        defaultOut(node);
    }

    /**
     * Visits the parenthesised variable, then the token returned by getCount.
     */
    @Override
    public void caseACntAggvar(ACntAggvar node)
    {
        inACntAggvar(node);
        if(node.getParvar() != null)
        {
            node.getParvar().apply(this);
        }
        if(node.getCount() != null)
        {
            node.getCount().apply(this);
        }
        outACntAggvar(node);
    }

    public void inAGroupCond(AGroupCond node)
    {
        defaultIn(node);
    }

    public void outAGroupCond(AGroupCond node)
    {
        defaultOut(node);
    }

    /**
     * Visits the optional with clause first, then the grouping list, then the by and group tokens,
     * each only if present.
     */
    @Override
    public void caseAGroupCond(AGroupCond node)
    {
        inAGroupCond(node);
        if(node.getWithCond() != null)
        {
            node.getWithCond().apply(this);
        }
        if(node.getGlist() != null)
        {
            node.getGlist().apply(this);
        }
        if(node.getBy() != null)
        {
            node.getBy().apply(this);
        }
        if(node.getGroup() != null)
        {
            node.getGroup().apply(this);
        }
        outAGroupCond(node);
    }

    public void inAGlist(AGlist node)
    {
        defaultIn(node);
    }

    public void outAGlist(AGlist node)
    {
        defaultOut(node);
    }

    /**
     * Visits the extra grouping variables from last to first, then the leading grouping variable.
     */
    @Override
    public void caseAGlist(AGlist node)
    {
        inAGlist(node);
        {
            // Takes an array of the extra grouping entries before visiting; for entries at indexes
            // 0 and 1, index 1 is visited first.
            Object temp[] = node.getMoregvars().toArray();
            for(int i = temp.length - 1; i >= 0; i--)
            {
                ((PMoregvars) temp[i]).apply(this);
            }
        }
        // The leading grouping variable comes last, mirroring the select list walk.
        if(node.getGvar() != null)
        {
            node.getGvar().apply(this);
        }
        outAGlist(node);
    }

    public void inAGvar(AGvar node)
    {
        defaultIn(node);
    }

    public void outAGvar(AGvar node)
    {
        defaultOut(node);
    }

    /**
     * Visits only the variable name token of a grouping variable.
     */
    @Override
    public void caseAGvar(AGvar node)
    {
        inAGvar(node);
        if(node.getVarname() != null)
        {
            node.getVarname().apply(this);
        }
        outAGvar(node);
    }

    public void inAMoregvars(AMoregvars node)
    {
        defaultIn(node);
    }

    public void outAMoregvars(AMoregvars node)
    {
        defaultOut(node);
    }

    /**
     * Visits the name before its comma, as with the extra select variables.
     */
    @Override
    public void caseAMoregvars(AMoregvars node)
    {
        inAMoregvars(node);
        if(node.getVarname() != null)
        {
            node.getVarname().apply(this);
        }
        if(node.getComma() != null)
        {
            node.getComma().apply(this);
        }
        outAMoregvars(node);
    }

    public void inAWithCond(AWithCond node)
    {
        defaultIn(node);
    }

    public void outAWithCond(AWithCond node)
    {
        defaultOut(node);
    }

    /**
     * Visits the with type (cube or rollup node) before the with keyword token.
     */
    @Override
    public void caseAWithCond(AWithCond node)
    {
        inAWithCond(node);
        if(node.getWithType() != null)
        {
            node.getWithType().apply(this);
        }
        if(node.getWith() != null)
        {
            node.getWith().apply(this);
        }
        outAWithCond(node);
    }

    public void inACubeWithType(ACubeWithType node)
    {
        defaultIn(node);
    }

    public void outACubeWithType(ACubeWithType node)
    {
        defaultOut(node);
    }

    /**
     * Visits the cube keyword token if present.
     */
    @Override
    public void caseACubeWithType(ACubeWithType node)
    {
        inACubeWithType(node);
        if(node.getCube() != null)
        {
            node.getCube().apply(this);
        }
        outACubeWithType(node);
    }

    public void inARollupWithType(ARollupWithType node)
    {
        defaultIn(node);
    }

    public void outARollupWithType(ARollupWithType node)
    {
        defaultOut(node);
    }

    /**
     * Visits the rollup keyword token if present.
     */
    @Override
    public void caseARollupWithType(ARollupWithType node)
    {
        inARollupWithType(node);
        if(node.getRollup() != null)
        {
            node.getRollup().apply(this);
        }
        outARollupWithType(node);
    }

    public void inAConjCond(AConjCond node)
    {
        defaultIn(node);
    }

    public void outAConjCond(AConjCond node)
    {
        defaultOut(node);
    }

    /**
     * Visits the predicate or nested condition before the conjunction token that joins it to the
     * preceding part.
     */
    @Override
    public void caseAConjCond(AConjCond node)
    {
        inAConjCond(node);
        if(node.getPredOrSc() != null)
        {
            node.getPredOrSc().apply(this);
        }
        if(node.getConjunction() != null)
        {
            node.getConjunction().apply(this);
        }
        outAConjCond(node);
    }

    public void inAWhereCond(AWhereCond node)
    {
        defaultIn(node);
    }

    public void outAWhereCond(AWhereCond node)
    {
        defaultOut(node);
    }

    /**
     * Visits the joined conditions from last to first, then the leading predicate or nested
     * condition.
     */
    @Override
    public void caseAWhereCond(AWhereCond node)
    {
        inAWhereCond(node);
        {
            // The array of joined parts is taken first; a where clause with a single predicate has
            // none, so only the leading part is visited.
            Object temp[] = node.getConjCond().toArray();
            for(int i = temp.length - 1; i >= 0; i--)
            {
                ((PConjCond) temp[i]).apply(this);
            }
        }
        // The leading predicate comes last; a hook that builds an expression from the out calls
        // therefore sees the rightmost operand first.
        if(node.getPredOrSc() != null)
        {
            node.getPredOrSc().apply(this);
        }
        outAWhereCond(node);
    }

    public void inAOrderCond(AOrderCond node)
    {
        defaultIn(node);
    }

    public void outAOrderCond(AOrderCond node)
    {
        defaultOut(node);
    }

    /**
     * Visits the extra ordering entries from last to first, then the first ordering entry, then
     * the by and order tokens.
     */
    @Override
    public void caseAOrderCond(AOrderCond node)
    {
        inAOrderCond(node);
        {
            // Taken as an array before visiting; with two extra entries, index 1 then index 0 are
            // applied.
            Object temp[] = node.getExtraOrderVar().toArray();
            for(int i = temp.length - 1; i >= 0; i--)
            {
                ((PExtraOrderVar) temp[i]).apply(this);
            }
        }
        // The first ordering entry is applied after all extra ones and before the keyword tokens.
        if(node.getOrderVar() != null)
        {
            node.getOrderVar().apply(this);
        }
        if(node.getBy() != null)
        {
            node.getBy().apply(this);
        }
        if(node.getOrder() != null)
        {
            node.getOrder().apply(this);
        }
        outAOrderCond(node);
    }

    public void inAOrderVar(AOrderVar node)
    {
        defaultIn(node);
    }

    public void outAOrderVar(AOrderVar node)
    {
        defaultOut(node);
    }

    /**
     * Visits the direction node before the variable name, so an asc or desc hook fires before the
     * name it applies to.
     */
    @Override
    public void caseAOrderVar(AOrderVar node)
    {
        inAOrderVar(node);
        if(node.getDirection() != null)
        {
            node.getDirection().apply(this);
        }
        if(node.getVarname() != null)
        {
            node.getVarname().apply(this);
        }
        outAOrderVar(node);
    }

    public void inAExtraOrderVar(AExtraOrderVar node)
    {
        defaultIn(node);
    }

    public void outAExtraOrderVar(AExtraOrderVar node)
    {
        defaultOut(node);
    }

    /**
     * Visits the ordering entry before its comma.
     */
    @Override
    public void caseAExtraOrderVar(AExtraOrderVar node)
    {
        inAExtraOrderVar(node);
        if(node.getOrderVar() != null)
        {
            node.getOrderVar().apply(this);
        }
        if(node.getComma() != null)
        {
            node.getComma().apply(this);
        }
        outAExtraOrderVar(node);
    }

    public void inAAndConjunction(AAndConjunction node)
    {
        defaultIn(node);
    }

    public void outAAndConjunction(AAndConjunction node)
    {
        defaultOut(node);
    }

    /**
     * Visits the and keyword token if present.
     */
    @Override
    public void caseAAndConjunction(AAndConjunction node)
    {
        inAAndConjunction(node);
        if(node.getAnd() != null)
        {
            node.getAnd().apply(this);
        }
        outAAndConjunction(node);
    }

    public void inAOrConjunction(AOrConjunction node)
    {
        defaultIn(node);
    }

    public void outAOrConjunction(AOrConjunction node)
    {
        defaultOut(node);
    }

    /**
     * Visits the or keyword token if present.
     */
    @Override
    public void caseAOrConjunction(AOrConjunction node)
    {
        inAOrConjunction(node);
        if(node.getOr() != null)
        {
            node.getOr().apply(this);
        }
        outAOrConjunction(node);
    }

    public void inAAscDirection(AAscDirection node)
    {
        defaultIn(node);
    }

    public void outAAscDirection(AAscDirection node)
    {
        defaultOut(node);
    }

    /**
     * Visits the asc keyword token if present.
     */
    @Override
    public void caseAAscDirection(AAscDirection node)
    {
        inAAscDirection(node);
        if(node.getAsc() != null)
        {
            node.getAsc().apply(this);
        }
        outAAscDirection(node);
    }

    public void inADescDirection(ADescDirection node)
    {
        defaultIn(node);
    }

    public void outADescDirection(ADescDirection node)
    {
        defaultOut(node);
    }

    /**
     * Visits the desc keyword token if present.
     */
    @Override
    public void caseADescDirection(ADescDirection node)
    {
        inADescDirection(node);
        if(node.getDesc() != null)
        {
            node.getDesc().apply(this);
        }
        outADescDirection(node);
    }

    public void inAPredicatePredOrSc(APredicatePredOrSc node)
    {
        defaultIn(node);
    }

    public void outAPredicatePredOrSc(APredicatePredOrSc node)
    {
        defaultOut(node);
    }

    /**
     * A simple predicate alternative; it defers to the single condition node.
     */
    @Override
    public void caseAPredicatePredOrSc(APredicatePredOrSc node)
    {
        inAPredicatePredOrSc(node);
        if(node.getSingleCondition() != null)
        {
            node.getSingleCondition().apply(this);
        }
        outAPredicatePredOrSc(node);
    }

    public void inAParConditionPredOrSc(AParConditionPredOrSc node)
    {
        defaultIn(node);
    }

    public void outAParConditionPredOrSc(AParConditionPredOrSc node)
    {
        defaultOut(node);
    }

    /**
     * Visits the right parenthesis, the nested search condition, then the left parenthesis.
     */
    @Override
    public void caseAParConditionPredOrSc(AParConditionPredOrSc node)
    {
        inAParConditionPredOrSc(node);
        if(node.getRPar() != null)
        {
            node.getRPar().apply(this);
        }
        // This call re-enters caseASearchCondition, so nesting depth grows with each parenthesised
        // group in the input.
        if(node.getSearchCondition() != null)
        {
            node.getSearchCondition().apply(this);
        }
        if(node.getLPar() != null)
        {
            node.getLPar().apply(this);
        }
        outAParConditionPredOrSc(node);
    }

    public void inASingleCondition(ASingleCondition node)
    {
        defaultIn(node);
    }

    public void outASingleCondition(ASingleCondition node)
    {
        defaultOut(node);
    }

    /**
     * Visits the right-hand side, then the comparison, then the variable, so the compared value is
     * seen before the variable it is compared with.
     */
    @Override
    public void caseASingleCondition(ASingleCondition node)
    {
        inASingleCondition(node);
        // Each part is optional here; a missing part is skipped while the others still get
        // visited.
        if(node.getRhs() != null)
        {
            node.getRhs().apply(this);
        }
        if(node.getCondition() != null)
        {
            node.getCondition().apply(this);
        }
        if(node.getVariable() != null)
        {
            node.getVariable().apply(this);
        }
        outASingleCondition(node);
    }

    public void inAVariable(AVariable node)
    {
        defaultIn(node);
    }

    public void outAVariable(AVariable node)
    {
        defaultOut(node);
    }

    @Override
    public void caseAVariable(AVariable node)
    {
        // Visits only the variable name token.
        inAVariable(node);
        if(node.getVarname() != null)
        {
            node.getVarname().apply(this);
        }
        outAVariable(node);
    }

    public void inACondition(ACondition node)
    {
        defaultIn(node);
    }

    public void outACondition(ACondition node)
    {
        defaultOut(node);
    }

    @Override
    public void caseACondition(ACondition node)
    {
        // Visits the comparison token held by the condition node if present.
        inACondition(node);
        if(node.getConditions() != null)
        {
            node.getConditions().apply(this);
        }
        outACondition(node);
    }

    public void inAStringRhs(AStringRhs node)
    {
        defaultIn(node);
    }

    public void outAStringRhs(AStringRhs node)
    {
        defaultOut(node);
    }

    /**
     * Visits the string token of a string right-hand side.
     */
    @Override
    public void caseAStringRhs(AStringRhs node)
    {
        inAStringRhs(node);
        if(node.getString() != null)
        {
            node.getString().apply(this);
        }
        outAStringRhs(node);
    }

    public void inARealRhs(ARealRhs node)
    {
        defaultIn(node);
    }

    public void outARealRhs(ARealRhs node)
    {
        defaultOut(node);
    }

    /**
     * Visits the real-number token of a real right-hand side.
     */
    @Override
    public void caseARealRhs(ARealRhs node)
    {
        inARealRhs(node);
        if(node.getReal() != null)
        {
            node.getReal().apply(this);
        }
        outARealRhs(node);
    }

    public void inANumberRhs(ANumberRhs node)
    {
        defaultIn(node);
    }

    public void outANumberRhs(ANumberRhs node)
    {
        defaultOut(node);
    }

    /**
     * Visits the integer token of a number right-hand side; like the other leaf cases it adds no
     * children beyond the token.
     */
    @Override
    public void caseANumberRhs(ANumberRhs node)
    {
        inANumberRhs(node);
        if(node.getNumber() != null)
        {
            node.getNumber().apply(this);
        }
        outANumberRhs(node);
    }
}
