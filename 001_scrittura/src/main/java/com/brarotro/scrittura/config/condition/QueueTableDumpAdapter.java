/*
 * Walks a parsed condition tree and turns it into SQL text fragments: comparisons and conjunctions
 * go to the where writer, sort keys to the order writer, aggregate and plain column lists to the
 * select writer, and grouping keys to the group writer. Each variable name other than CRID is
 * mapped to a numeric id and written as a VAR-prefixed column, so id 7 becomes VAR7. The id is
 * recorded in the shared tableVars map with "w" or "g". For select and group variables it is also
 * appended to selectCols. The static parseConditionToSql lexes and parses a string, runs one
 * traversal and returns only the where text, order text and tableVars.
 */
package com.brarotro.scrittura.config.condition;

import com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter;
import com.brarotro.scrittura.config.condition.lexer.Lexer;
import com.brarotro.scrittura.config.condition.lexer.LexerException;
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
import com.brarotro.scrittura.config.condition.parser.Parser;
import com.brarotro.scrittura.config.condition.parser.ParserException;
import com.brarotro.scrittura.prodinst.VariableNameMap;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-hooks run before a node's children and out-hooks after them, so each fragment lands in its
 * writer at the point in the walk where its hook fires.
 */
public final class QueueTableDumpAdapter extends DepthFirstAdapter {
	
	Writer			outWhere;
	Writer			outOrder;
	/**
	 * Maps variable id to "w" or "g"; a later put for the same id replaces the earlier mark,
	 * except in inAOrderVar, which only adds ids not yet present.
	 */
	HashMap			tableVars;
	/**
	 * Ids can repeat, because each select or group occurrence appends without checking for ids
	 * already in the list.
	 */
	ArrayList		selectCols;		//An array list of VariableId's
	Writer			outSelect;
	Writer			outGroup;
	
	public QueueTableDumpAdapter(Writer outWhere, Writer outOrder, HashMap tableVars, Writer outSelect,
			ArrayList selectCols, Writer outGroup) {
		super();
		this.outWhere = outWhere;
		this.outOrder = outOrder;
		this.tableVars = tableVars;
		this.outGroup = outGroup;
		this.outSelect = outSelect;
		this.selectCols = selectCols;
	}
	
	/**
	 * Gives select, group and selectCols fresh buffers of their own, so a caller that only wants
	 * where and order text need not supply them.
	 */
	public QueueTableDumpAdapter(Writer outWhere, Writer outOrder, HashMap tableVars) {
		super();
		this.outWhere = outWhere;
		this.outOrder = outOrder;
		this.tableVars = tableVars;
		this.outGroup = new StringWriter();
		this.outSelect = new StringWriter();
		this.selectCols = new ArrayList();
	}

	/* (non-Javadoc)
	 * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#inAOrConjunction(com.brarotro.scrittura.config.condition.node.AOrConjunction)
	 */
	public void inAOrConjunction(AOrConjunction node) {
		// Written on entry to the conjunction node, so the keyword sits between the operands only
		// when the walk reaches this node after the left condition.
		write(" OR ");
	}
	
	/* (non-Javadoc)
	 * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#inAAndConjunction(com.brarotro.scrittura.config.condition.node.AAndConjunction)
	 */
	public void inAAndConjunction(AAndConjunction node) {
		write(" AND ");
	}
	public void inAOrderVar(AOrderVar node) {
		// CRID is written as a literal column name; it is never mapped to an id or recorded in
		// tableVars.
		if(node.getVarname().getText().equals ("CRID"))
			this.writeOrder ("CRID ");
		else {
			Integer id = VariableNameMap.getVariableId(node.getVarname().getText());
			// Adds the id only when it is absent, so a "g" mark left by a group variable survives
			// the same variable being used as a sort key.
			if (!tableVars.containsKey(id))
				tableVars.put(id, "w");
			this.writeOrder("VAR" + id);
		}
	}
	public void inADescDirection(ADescDirection node){
		this.writeOrder((" DESC"));
	}
	public void inAAscDirection(AAscDirection node){
		this.writeOrder (" ASC");
	}
	public void outAOrderVar(AOrderVar node){
		// Appended after every sort key, the last one included, so the order text always ends with
		// a trailing comma and space.
		this.writeOrder (", ");
	}
	
	/* (non-Javadoc)
	 * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#outAVariable(com.brarotro.scrittura.config.condition.node.AVariable)
	 */
	public void outAVariable(AVariable node) {
		if (node.getVarname().getText().equals("CRID")) {
		    write("CRID ");
		} else {
		    Integer varId = VariableNameMap.getVariableId(node.getVarname().getText());
			// Unlike inAOrderVar this overwrites, so a variable also used in GROUP BY may end up
			// marked "w", depending on visit order.
			tableVars.put(varId, "w");
			write("VAR" + varId + " ");
		}
	}
	public void outANumberRhs(ANumberRhs node) {
		write(" " + node.getNumber().getText() + " ");
	}
	public void outARealRhs(ARealRhs node) {
		write(" " + node.getReal().getText() + " ");
	}
	public void outAStringRhs(AStringRhs node) {
		// The token text is copied verbatim with its delimiters, so the quoting in the SQL is
		// whatever the condition source used.
		write(" " + node.getString().getText() + " ");
	}

	/* (non-Javadoc)
	 * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#outAParConditionPredOrSc(com.brarotro.scrittura.config.condition.node.AParConditionPredOrSc)
	 */
	public void outAParConditionPredOrSc(AParConditionPredOrSc node) {
		write(" ) ");
	}
	public void inAParConditionPredOrSc(AParConditionPredOrSc node) {
		write(" ( ");
	}
	

	public void outACondition(ACondition node) {
		// Writes the comparison operator token as it appears in the source, for example =, <> or
		// LIKE.
		write(node.getConditions().getText() + " ");
	}
	
	public void inASingleCondition(ASingleCondition node) {
		
	}
	
	public void outASingleCondition(ASingleCondition node) {

	}
	

	/* (non-Javadoc)
	 * @see com.brarotro.scrittura.config.condition.analysis.DepthFirstAdapter#inStart(com.brarotro.scrittura.config.condition.node.Start)
	 */
	public void inStart(Start node) {
	}
	
	/**
	 * An IOException becomes an unchecked RuntimeException that carries only the message, so the
	 * original exception and its stack trace are not attached.
	 */
	protected void write(String text) {
		try {
			outWhere.write(text);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	protected void writeOrder(String text) {
		try {
			outOrder.write(text);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	protected void writeGroup(String text) {
		try {
			outGroup.write(text);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	protected void writeSelect(String text) {
		try {
			outSelect.write(text);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public void	inAMinAggvar(AMinAggvar node) {
		writeSelect ("MIN");
	}
	public void inAMaxAggvar(AMaxAggvar node) {
		writeSelect ("MAX");
	}
	public void inAAvgAggvar(AAvgAggvar node) {
		writeSelect ("AVG");
	}
	public void inACntAggvar(ACntAggvar node) {
		writeSelect ("COUNT");
	}
	/**
	 * When an aggregate hook has already written the function name, this completes the call: MAX
	 * followed by (VAR4) gives MAX(VAR4).
	 */
	public void inAParvar(AParvar node){
		writeSelect("(");
		if (node.getVarname().getText().equals ("CRID"))
			writeSelect ("CRID ");
		else {
		    Integer id = VariableNameMap.getVariableId(node.getVarname().getText());
			tableVars.put(id, "w");
			selectCols.add(id);
			writeSelect("VAR" + id);
		}
		writeSelect(")");
	}
	public void inANormalvar (ANormalvar node) {
		if (node.getVarname().getText().equals ("CRID"))
			writeSelect ("CRID ");
		else {
		    Integer id = VariableNameMap.getVariableId(node.getVarname().getText());
			tableVars.put(id, "w");
			selectCols.add(id);
			writeSelect("VAR" + id);
		}
	}
	public void inAMorevars (AMorevars node) {
		// Written on entry to each extra select item, so the first item has no leading comma.
		writeSelect (", ");
	}
	public void inAGroupCond(AGroupCond node) {
		writeGroup (" GROUP BY ");
	}
	public void inAGvar (AGvar node) {
		if (node.getVarname().getText().equals ("CRID"))
			writeGroup ("CRID ");
		else {
		    Integer id = VariableNameMap.getVariableId(node.getVarname().getText());
			// Marks the id "g" and also adds it to selectCols, so grouped columns are among the
			// selected ids.
			tableVars.put(id, "g");
			selectCols.add(id);
			writeGroup ("VAR" + id);
		}
	}
	/**
	 * The leading comma means the first group variable must come through inAGvar and later ones
	 * through here.
	 */
	public void inAMoregvars (AMoregvars node) {
		// CRID gets the same leading comma but, as in the other hooks, is not mapped or recorded.
		if (node.getVarname().getText().equals ("CRID"))
			writeGroup (", CRID ");
		else {
		    Integer id = VariableNameMap.getVariableId(node.getVarname().getText());
			tableVars.put(id, "g");
			selectCols.add(id);
			writeGroup (", VAR" + id);
		}
	}
	public void inACubeWithType(ACubeWithType node){
		// Writes the modifier into the group buffer; where it falls relative to the keys follows
		// visit order.
		writeGroup (" WITH CUBE ");
	}
	public void inARollupWithType(ARollupWithType node){
		writeGroup (" WITH ROLLUP ");
	}

	public static ParserOutput parseConditionToSql(String condition)
			throws ParserException, LexerException, IOException {

		// The 100-character pushback buffer is the lookahead space the lexer gets.
		PushbackReader r = new PushbackReader(new StringReader(condition), 100);
		Lexer lex = new Lexer(r);
		Parser parse = new Parser(lex);
		
		Start start = parse.parse();
		StringWriter outWhere = new StringWriter();
		
		HashMap tableVars = new HashMap();
		StringWriter outOrder = new StringWriter();
		// A new adapter and new writers are made on each call, so no output or tableVars entries
		// carry over between conditions.
		QueueTableDumpAdapter adapter = new QueueTableDumpAdapter(outWhere, outOrder, tableVars);
			
		start.apply(adapter);

		// Only the where text, the order text and tableVars are copied out; the select and group
		// text built during the walk are dropped with the adapter.
		ParserOutput out = new ParserOutput();
		out.tableVars = tableVars;
		out.whereText = outWhere.toString();
		out.orderText = outOrder.toString();
				
		return out;
	}
}
