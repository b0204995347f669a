/*
 * Walks a parsed condition tree depth first, from the Start root down to every token, and lets
 * subclasses run code before and after each node. For each node type a caseX method calls inX,
 * applies this visitor to the node's children in a fixed order, then calls outX. Each inX and outX
 * forwards to defaultIn or defaultOut, which do nothing here. A subclass overrides only the hooks
 * it needs, either per node type or for every type at once through the two defaults. Each child's
 * apply(this) calls back into the matching case method, so control passes back and forth between
 * the tree nodes and this class.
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
 * Declares no fields, so any state a traversal gathers belongs to the subclass; nothing here has
 * to be reset between walks of different trees.
 */
public class DepthFirstAdapter extends AnalysisAdapter
{
    public void inStart(Start node)
    {
        defaultIn(node);
    }

    public void outStart(Start node)
    {
        defaultOut(node);
    }

    /**
     * Catch-all entry hook. Every inX in this class forwards here, so overriding only this method
     * runs code on entering each node type listed. The exception is a subclass that overrides a
     * specific inX without calling it.
     */
    public void defaultIn(Node node)
    {
    }

    /**
     * Catch-all exit hook. It runs after all of a node's children have been walked, so a subclass
     * that builds results bottom-up can read whatever the children left behind.
     */
    public void defaultOut(Node node)
    {
    }

    /**
     * Entry point of a walk. Unlike the other case methods it has no null checks, so Start must
     * carry both a search condition and an EOF token, or a NullPointerException is thrown. EOF is
     * visited after the whole condition and just before outStart.
     */
    public void caseStart(Start node)
    {
        inStart(node);
        node.getPSearchCondition().apply(this);
        node.getEOF().apply(this);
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
     * Clauses are visited in the order select, where, group, order, and any clause left null is
     * skipped. A condition with no clauses produces only the inASearchCondition and
     * outASearchCondition calls.
     */
    public void caseASearchCondition(ASearchCondition node)
    {
        inASearchCondition(node);
        if(node.getSelectCond() != null)
        {
            node.getSelectCond().apply(this);
        }
        if(node.getWhereCond() != null)
        {
            node.getWhereCond().apply(this);
        }
        if(node.getGroupCond() != null)
        {
            node.getGroupCond().apply(this);
        }
        if(node.getOrderCond() != null)
        {
            node.getOrderCond().apply(this);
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
     * Children are walked in the order select, varlist, where, and each is skipped when null, so
     * hooks fire only for the parts the parser filled in.
     */
    public void caseASelectCond(ASelectCond node)
    {
        inASelectCond(node);
        if(node.getSelect() != null)
        {
            node.getSelect().apply(this);
        }
        if(node.getVarlist() != null)
        {
            node.getVarlist().apply(this);
        }
        if(node.getWhere() != null)
        {
            node.getWhere().apply(this);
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
     * Visits the first entry through getOnevar, then every trailing entry from getMorevars in list
     * order. An empty list leaves only the first entry visited. With three variables the hooks
     * fire for one AOnevar followed by two AMorevars.
     */
    public void caseAVarlist(AVarlist node)
    {
        inAVarlist(node);
        if(node.getOnevar() != null)
        {
            node.getOnevar().apply(this);
        }
        {
            // Each element is cast to PMorevars. Any other element type throws ClassCastException
            // partway through the list, after the hooks for earlier elements have already run.
            Object[] temp = node.getMorevars().toArray();
            for(int i = 0; i < temp.length; i++)
            {
                ((PMorevars) temp[i]).apply(this);
            }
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

    public void caseAOnevar(AOnevar node)
    {
        inAOnevar(node);
        // A null select var is skipped silently, so outAOnevar still runs even when nothing was
        // visited beneath it.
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
     * The comma token is applied before the select var, so token-level handling sees each
     * separator just before the variable it introduces.
     */
    public void caseAMorevars(AMorevars node)
    {
        inAMorevars(node);
        if(node.getComma() != null)
        {
            node.getComma().apply(this);
        }
        if(node.getSelectVar() != null)
        {
            node.getSelectVar().apply(this);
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
     * One of two alternatives for a select var. The node's class decides whether this case or
     * caseANormvarSelectVar runs, never both.
     */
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
     * The other select var alternative. It wraps an ANormalvar rather than a bare name, so
     * inANormalvar fires for every plain variable in the select list.
     */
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
     * Visits only the varname token. Subclasses that want the plain name in the select list hook
     * here or on the token itself.
     */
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
     * Walks LPar, varname and RPar in order, so the name is seen between its two parenthesis
     * tokens. Each aggregate case below reaches this method through getParvar.
     */
    public void caseAParvar(AParvar node)
    {
        inAParvar(node);
        if(node.getLPar() != null)
        {
            node.getLPar().apply(this);
        }
        if(node.getVarname() != null)
        {
            node.getVarname().apply(this);
        }
        if(node.getRPar() != null)
        {
            node.getRPar().apply(this);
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
     * Aggregate shape: the keyword token first, then the parenthesised AParvar. The max, sub, avg
     * and cnt cases have the same shape. Each has its own hooks, so a subclass tells the aggregate
     * kind from which hook fires, not from the AParvar.
     */
    public void caseAMinAggvar(AMinAggvar node)
    {
        inAMinAggvar(node);
        if(node.getMin() != null)
        {
            node.getMin().apply(this);
        }
        if(node.getParvar() != null)
        {
            node.getParvar().apply(this);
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
     * Same order as the min case. The keyword token is visited before the parenthesised variable.
     */
    public void caseAMaxAggvar(AMaxAggvar node)
    {
        inAMaxAggvar(node);
        if(node.getMax() != null)
        {
            node.getMax().apply(this);
        }
        if(node.getParvar() != null)
        {
            node.getParvar().apply(this);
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
     * The keyword child of ASubAggvar is read through getSum. Otherwise this mirrors the other
     * aggregate cases.
     */
    public void caseASubAggvar(ASubAggvar node)
    {
        inASubAggvar(node);
        if(node.getSum() != null)
        {
            node.getSum().apply(this);
        }
        if(node.getParvar() != null)
        {
            node.getParvar().apply(this);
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
     * Keyword token first, then AParvar. A null child is skipped, as in the other aggregates.
     */
    public void caseAAvgAggvar(AAvgAggvar node)
    {
        inAAvgAggvar(node);
        if(node.getAvg() != null)
        {
            node.getAvg().apply(this);
        }
        if(node.getParvar() != null)
        {
            node.getParvar().apply(this);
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
     * Same shape as the other aggregates: the keyword token, then the parenthesised variable.
     */
    public void caseACntAggvar(ACntAggvar node)
    {
        inACntAggvar(node);
        if(node.getCount() != null)
        {
            node.getCount().apply(this);
        }
        if(node.getParvar() != null)
        {
            node.getParvar().apply(this);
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
     * Visits the group and by tokens, then the whole glist, then the optional withCond. Every
     * grouping name has therefore been seen before any cube or rollup hook fires.
     */
    public void caseAGroupCond(AGroupCond node)
    {
        inAGroupCond(node);
        if(node.getGroup() != null)
        {
            node.getGroup().apply(this);
        }
        if(node.getBy() != null)
        {
            node.getBy().apply(this);
        }
        if(node.getGlist() != null)
        {
            node.getGlist().apply(this);
        }
        if(node.getWithCond() != null)
        {
            node.getWithCond().apply(this);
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
     * Follows the same first-then-rest pattern as caseAVarlist. The first name comes through
     * getGvar and the rest come from getMoregvars in list order. An empty rest list visits only
     * the first name.
     */
    public void caseAGlist(AGlist node)
    {
        inAGlist(node);
        if(node.getGvar() != null)
        {
            node.getGvar().apply(this);
        }
        {
            // Each element is cast to PMoregvars, so the list must hold only such nodes or the
            // walk stops with ClassCastException.
            Object[] temp = node.getMoregvars().toArray();
            for(int i = 0; i < temp.length; i++)
            {
                ((PMoregvars) temp[i]).apply(this);
            }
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
     * Reached only for the first name of a group list.
     */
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
     * Applies the varname token directly, with no AGvar wrapper. A subclass that collects group
     * names in inAGvar sees only the first one. For "a, b, c", inAGvar fires once and inAMoregvars
     * twice.
     */
    public void caseAMoregvars(AMoregvars node)
    {
        inAMoregvars(node);
        if(node.getComma() != null)
        {
            node.getComma().apply(this);
        }
        if(node.getVarname() != null)
        {
            node.getVarname().apply(this);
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
     * Visits the with token, then withType, which dispatches to either the cube or the rollup case
     * depending on the node's class.
     */
    public void caseAWithCond(AWithCond node)
    {
        inAWithCond(node);
        if(node.getWith() != null)
        {
            node.getWith().apply(this);
        }
        if(node.getWithType() != null)
        {
            node.getWithType().apply(this);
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
     * Cube alternative of withType. Its only child is the cube token.
     */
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
     * Rollup alternative of withType. Its only child is the rollup token, and exactly one of these
     * two cases runs per AWithCond.
     */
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
     * The conjunction is applied before the predicate it joins, so a visitor meets the and/or
     * operator first and can decide how to combine the next operand with what it has built so far.
     */
    public void caseAConjCond(AConjCond node)
    {
        inAConjCond(node);
        if(node.getConjunction() != null)
        {
            node.getConjunction().apply(this);
        }
        if(node.getPredOrSc() != null)
        {
            node.getPredOrSc().apply(this);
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
     * Visits the leading predicate, then each AConjCond in list order. For "x = 1 and y = 2 or z =
     * 3" the hooks fire in this order: predicate x, and, predicate y, or, predicate z. Operator
     * precedence is not reflected in the tree shape.
     */
    public void caseAWhereCond(AWhereCond node)
    {
        inAWhereCond(node);
        if(node.getPredOrSc() != null)
        {
            node.getPredOrSc().apply(this);
        }
        {
            // Each element is cast to PConjCond. An empty list means the where clause is a single
            // predicate.
            Object[] temp = node.getConjCond().toArray();
            for(int i = 0; i < temp.length; i++)
            {
                ((PConjCond) temp[i]).apply(this);
            }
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
     * Visits the order and by tokens, then the first AOrderVar, then each extra one in list order,
     * so sort keys are seen in the written order.
     */
    public void caseAOrderCond(AOrderCond node)
    {
        inAOrderCond(node);
        if(node.getOrder() != null)
        {
            node.getOrder().apply(this);
        }
        if(node.getBy() != null)
        {
            node.getBy().apply(this);
        }
        if(node.getOrderVar() != null)
        {
            node.getOrderVar().apply(this);
        }
        {
            // Elements must be PExtraOrderVar. An empty list leaves only the first sort key.
            Object[] temp = node.getExtraOrderVar().toArray();
            for(int i = 0; i < temp.length; i++)
            {
                ((PExtraOrderVar) temp[i]).apply(this);
            }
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
     * Visits the name, then the direction, which is skipped when null. A key without a direction
     * gets no asc or desc hook.
     */
    public void caseAOrderVar(AOrderVar node)
    {
        inAOrderVar(node);
        if(node.getVarname() != null)
        {
            node.getVarname().apply(this);
        }
        if(node.getDirection() != null)
        {
            node.getDirection().apply(this);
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
     * Wraps a complete AOrderVar after the comma, so inAOrderVar fires for every sort key, unlike
     * the group list, where only the first name gets an AGvar.
     */
    public void caseAExtraOrderVar(AExtraOrderVar node)
    {
        inAExtraOrderVar(node);
        if(node.getComma() != null)
        {
            node.getComma().apply(this);
        }
        if(node.getOrderVar() != null)
        {
            node.getOrderVar().apply(this);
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
     * And alternative of a conjunction. Its only child is the and token.
     */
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
     * Or alternative of a conjunction. For each conjunction node, either this case or
     * caseAAndConjunction runs, never both.
     */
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
     * Ascending direction. Its only child is the asc token.
     */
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
     * Descending direction. Its only child is the desc token.
     */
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
     * Plain predicate alternative: it walks one ASingleCondition and nothing else.
     */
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
     * The parenthesised alternative re-enters caseASearchCondition through the nested search
     * condition, so the walk is recursive. Each level of parentheses adds stack frames, and hooks
     * for the inner clauses fire between the two parenthesis tokens.
     */
    public void caseAParConditionPredOrSc(AParConditionPredOrSc node)
    {
        inAParConditionPredOrSc(node);
        if(node.getLPar() != null)
        {
            node.getLPar().apply(this);
        }
        if(node.getSearchCondition() != null)
        {
            node.getSearchCondition().apply(this);
        }
        if(node.getRPar() != null)
        {
            node.getRPar().apply(this);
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
     * Walks the left variable, the comparison, then the right-hand side. For "age > 30" the hooks
     * fire for the variable, then the condition, then a number or real rhs.
     */
    public void caseASingleCondition(ASingleCondition node)
    {
        inASingleCondition(node);
        if(node.getVariable() != null)
        {
            node.getVariable().apply(this);
        }
        if(node.getCondition() != null)
        {
            node.getCondition().apply(this);
        }
        if(node.getRhs() != null)
        {
            node.getRhs().apply(this);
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

    public void caseAVariable(AVariable node)
    {
        inAVariable(node);
        // Visits only the varname token of the compared variable.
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

    public void caseACondition(ACondition node)
    {
        inACondition(node);
        // The comparison operator is carried as a single token read through getConditions.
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
     * String right-hand side. Its only child is the string token.
     */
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
     * Real right-hand side. Only one of the string, real and number cases runs for a given rhs.
     */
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
     * Number right-hand side, the last alternative. Its only child is the number token, which is
     * visited before outANumberRhs.
     */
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
