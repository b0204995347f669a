/*
 * Declares a visitor contract over the condition syntax tree. An implementer receives one callback
 * per concrete node class: the Start root, the A-prefixed alternatives, the T-prefixed tokens and
 * EOF. It can also attach an arbitrary in value and out value to any Node. Because the interface
 * extends Switch, an Analysis can be passed anywhere a Switch is expected. The in/out accessors
 * give case methods one shared place to store a result computed for one node and read it back
 * while handling another. The interface fixes no storage, lifetime or visiting order; those belong
 * entirely to the implementing class.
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
import com.brarotro.scrittura.config.condition.node.EOF;
import com.brarotro.scrittura.config.condition.node.Node;
import com.brarotro.scrittura.config.condition.node.Start;
import com.brarotro.scrittura.config.condition.node.Switch;
import com.brarotro.scrittura.config.condition.node.TAnd;
import com.brarotro.scrittura.config.condition.node.TAsc;
import com.brarotro.scrittura.config.condition.node.TAvg;
import com.brarotro.scrittura.config.condition.node.TBlank;
import com.brarotro.scrittura.config.condition.node.TBy;
import com.brarotro.scrittura.config.condition.node.TComma;
import com.brarotro.scrittura.config.condition.node.TConditions;
import com.brarotro.scrittura.config.condition.node.TCount;
import com.brarotro.scrittura.config.condition.node.TCube;
import com.brarotro.scrittura.config.condition.node.TDesc;
import com.brarotro.scrittura.config.condition.node.TGroup;
import com.brarotro.scrittura.config.condition.node.TLPar;
import com.brarotro.scrittura.config.condition.node.TMax;
import com.brarotro.scrittura.config.condition.node.TMin;
import com.brarotro.scrittura.config.condition.node.TNumber;
import com.brarotro.scrittura.config.condition.node.TOr;
import com.brarotro.scrittura.config.condition.node.TOrder;
import com.brarotro.scrittura.config.condition.node.TRPar;
import com.brarotro.scrittura.config.condition.node.TReal;
import com.brarotro.scrittura.config.condition.node.TRollup;
import com.brarotro.scrittura.config.condition.node.TSelect;
import com.brarotro.scrittura.config.condition.node.TString;
import com.brarotro.scrittura.config.condition.node.TSum;
import com.brarotro.scrittura.config.condition.node.TVarname;
import com.brarotro.scrittura.config.condition.node.TWhere;
import com.brarotro.scrittura.config.condition.node.TWith;

/**
 * No method here has a default body, so any concrete class must supply all four accessors and
 * every case method, even for nodes it does not care about.
 */
public interface Analysis extends Switch
{
    /**
     * Returns whatever was last stored for this node with setIn. The result for a node that was
     * never set, or for a null node, is decided by the implementation, not by this contract.
     */
    Object getIn(Node node);
    /**
     * Typed as Object so that any context value can be kept per node, for example something a
     * parent computes before its children are handled. Readers must cast it back to the type they
     * expect.
     */
    void setIn(Node node, Object in);
    /**
     * Counterpart of getIn for results; it reads the value a case method stored with setOut for
     * this node.
     */
    Object getOut(Node node);
    /**
     * Typical use is for a case method to store the result it derived for its node here, so that
     * the case for an enclosing node can fetch it with getOut afterwards.
     */
    void setOut(Node node, Object out);

    /**
     * Case for the tree root; nothing in this interface calls it or orders it before the other
     * cases.
     */
    void caseStart(Start node);
    /**
     * Each alternative class has its own overload. An implementer tells alternatives apart by
     * which method is called rather than by inspecting the node.
     */
    void caseASearchCondition(ASearchCondition node);
    void caseASelectCond(ASelectCond node);
    void caseAVarlist(AVarlist node);
    void caseAOnevar(AOnevar node);
    void caseAMorevars(AMorevars node);
    /**
     * Select variables come in two distinct classes, aggregate and normal, each with its own case.
     */
    void caseAAggvarSelectVar(AAggvarSelectVar node);
    void caseANormvarSelectVar(ANormvarSelectVar node);
    void caseANormalvar(ANormalvar node);
    void caseAParvar(AParvar node);
    /**
     * Each of the five aggregate-variable classes (min, max, sub, avg, cnt) is handled separately,
     * so adding behaviour for one does not affect the others.
     */
    void caseAMinAggvar(AMinAggvar node);
    void caseAMaxAggvar(AMaxAggvar node);
    void caseASubAggvar(ASubAggvar node);
    void caseAAvgAggvar(AAvgAggvar node);
    void caseACntAggvar(ACntAggvar node);
    void caseAGroupCond(AGroupCond node);
    void caseAGlist(AGlist node);
    void caseAGvar(AGvar node);
    void caseAMoregvars(AMoregvars node);
    void caseAWithCond(AWithCond node);
    /**
     * Cube and rollup are separate alternative classes, so each needs its own handling.
     */
    void caseACubeWithType(ACubeWithType node);
    void caseARollupWithType(ARollupWithType node);
    void caseAConjCond(AConjCond node);
    void caseAWhereCond(AWhereCond node);
    void caseAOrderCond(AOrderCond node);
    void caseAOrderVar(AOrderVar node);
    void caseAExtraOrderVar(AExtraOrderVar node);
    /**
     * And and Or conjunctions are distinct classes; combining logic must be written in both cases.
     */
    void caseAAndConjunction(AAndConjunction node);
    void caseAOrConjunction(AOrConjunction node);
    /**
     * Ascending and descending directions are separate classes rather than one class with a flag.
     */
    void caseAAscDirection(AAscDirection node);
    void caseADescDirection(ADescDirection node);
    /**
     * A predicate and a parenthesised condition are two alternatives of the same position, each
     * with its own case.
     */
    void caseAPredicatePredOrSc(APredicatePredOrSc node);
    void caseAParConditionPredOrSc(AParConditionPredOrSc node);
    void caseASingleCondition(ASingleCondition node);
    void caseAVariable(AVariable node);
    void caseACondition(ACondition node);
    /**
     * The string, real and number right-hand sides are three classes; an implementation that
     * treats them alike must still implement all three.
     */
    void caseAStringRhs(AStringRhs node);
    void caseARealRhs(ARealRhs node);
    void caseANumberRhs(ANumberRhs node);
    /**
     * Every token class has a case, down to the blank token, including ones an analysis may simply
     * ignore.
     */
    void caseTNumber(TNumber node);
    void caseTReal(TReal node);
    void caseTLPar(TLPar node);
    void caseTRPar(TRPar node);
    void caseTComma(TComma node);
    void caseTConditions(TConditions node);
    void caseTAsc(TAsc node);
    void caseTDesc(TDesc node);
    void caseTAnd(TAnd node);
    void caseTOr(TOr node);
    void caseTOrder(TOrder node);
    void caseTSelect(TSelect node);
    void caseTWhere(TWhere node);
    void caseTGroup(TGroup node);
    void caseTWith(TWith node);
    void caseTCube(TCube node);
    void caseTRollup(TRollup node);
    void caseTSum(TSum node);
    void caseTAvg(TAvg node);
    void caseTCount(TCount node);
    void caseTMin(TMin node);
    void caseTMax(TMax node);
    void caseTBy(TBy node);
    void caseTVarname(TVarname node);
    void caseTString(TString node);
    void caseTBlank(TBlank node);
    /**
     * End of input has its own case, which gives an implementation one place for work that belongs
     * after the last token.
     */
    void caseEOF(EOF node);
}
