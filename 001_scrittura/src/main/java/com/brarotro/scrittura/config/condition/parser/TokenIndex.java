/*
 * Maps each token kind of the condition language to a fixed integer by visiting the token. Each
 * case method writes its own number into the package-visible field index, from 0 for TNumber up to
 * 25 for EOF. A caller applies this visitor to a token node and then reads index. The field keeps
 * only the value from the most recent visit, so it must be read before the next token is visited.
 * No method here sets index for any other node kind.
 */
package com.brarotro.scrittura.config.condition.parser;

import com.brarotro.scrittura.config.condition.analysis.AnalysisAdapter;
import com.brarotro.scrittura.config.condition.node.EOF;
import com.brarotro.scrittura.config.condition.node.TAnd;
import com.brarotro.scrittura.config.condition.node.TAsc;
import com.brarotro.scrittura.config.condition.node.TAvg;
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

class TokenIndex extends AnalysisAdapter
{
    /**
     * Java starts this at 0, which is also the TNumber value, so a read before any visit looks the
     * same as a number token.
     */
    int index;

    public void caseTNumber(TNumber node)
    {
        // The numbers run from 0 to 25 with no gaps and one per token kind; changing or swapping
        // any of them changes what every reader of index gets for those tokens.
        index = 0;
    }

    public void caseTReal(TReal node)
    {
        index = 1;
    }

    public void caseTLPar(TLPar node)
    {
        index = 2;
    }

    public void caseTRPar(TRPar node)
    {
        index = 3;
    }

    public void caseTComma(TComma node)
    {
        index = 4;
    }

    public void caseTConditions(TConditions node)
    {
        index = 5;
    }

    public void caseTAsc(TAsc node)
    {
        index = 6;
    }

    public void caseTDesc(TDesc node)
    {
        index = 7;
    }

    public void caseTAnd(TAnd node)
    {
        index = 8;
    }

    public void caseTOr(TOr node)
    {
        index = 9;
    }

    public void caseTOrder(TOrder node)
    {
        index = 10;
    }

    public void caseTSelect(TSelect node)
    {
        index = 11;
    }

    public void caseTWhere(TWhere node)
    {
        index = 12;
    }

    public void caseTGroup(TGroup node)
    {
        index = 13;
    }

    public void caseTWith(TWith node)
    {
        index = 14;
    }

    public void caseTCube(TCube node)
    {
        index = 15;
    }

    public void caseTRollup(TRollup node)
    {
        index = 16;
    }

    public void caseTSum(TSum node)
    {
        index = 17;
    }

    public void caseTAvg(TAvg node)
    {
        index = 18;
    }

    public void caseTCount(TCount node)
    {
        index = 19;
    }

    public void caseTMin(TMin node)
    {
        index = 20;
    }

    public void caseTMax(TMax node)
    {
        index = 21;
    }

    public void caseTBy(TBy node)
    {
        index = 22;
    }

    public void caseTVarname(TVarname node)
    {
        index = 23;
    }

    public void caseTString(TString node)
    {
        index = 24;
    }

    /**
     * EOF takes the last number, 25, so this visitor yields 26 distinct values.
     */
    public void caseEOF(EOF node)
    {
        index = 25;
    }

}
