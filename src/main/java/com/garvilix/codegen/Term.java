package com.garvilix.codegen;

import java.util.Enumeration;
import java.util.Hashtable;

/** One element of an alternative, repeated by its mode */
public abstract class Term extends Node
{
	public static final int NoRepeat = 0;
	public static final int MultiOrNull = 2; // '*'
	public static final int Multi = 3; // '+'

	public int mode = NoRepeat;

	@Override
	public boolean isNullable(SymbolTable symTab)
	{
		return mode == MultiOrNull;
	}

	/** the labels of the terminals that can start this term, following nonterminals depth levels deep */
	public String[] getNames(int depth, SymbolTable symTab)
	{
		return new String[0];
	}

	/** an expression that takes one occurrence and is true when it matched; required: it must be there */
	abstract String matchTest(SymbolTable symbols, boolean required);

	/** writes what follows one match: the push of a repeated result, the rest of a group */
	void appendMatched(SymbolTable symbols, StringBuffer code, int indent, Hashtable counters)
	{
	}

	/** writes one occurrence that must be there */
	void appendRequired(SymbolTable symbols, StringBuffer code, int indent, Hashtable counters)
	{
		indent(code, indent);
		code.append("if (!").append(matchTest(symbols, true));
		code.append(") throw new ParseException(new String[]{\"").append(getName(symbols)).append("\"});");
		appendMatched(symbols, code, indent, counters);
	}

	/**
	 * Writes the term where it stands in its alternative.
	 * counters : the array counters of the enclosing repeated place, by rule name; null outside one
	 * matched : the first occurrence was taken by the alternative's test
	 */
	public void generateCode(SymbolTable symbols, StringBuffer code, int indent, Hashtable counters, boolean matched)
	{
		Hashtable own = counters;
		if (own == null && mode != NoRepeat)
			own = new Hashtable();
		StringBuffer body = new StringBuffer();
		if (matched)
			appendMatched(symbols, body, indent, own);
		else if (mode != MultiOrNull)
			appendRequired(symbols, body, indent, own);
		if (mode != NoRepeat)
		{
			String loop = symbols.nextLoopName();
			indent(body, indent);
			body.append(loop).append(": while (true) {");
			indent(body, indent + 1);
			body.append("if (!").append(matchTest(symbols, false)).append(") break ").append(loop).append(';');
			appendMatched(symbols, body, indent + 1, own);
			indent(body, indent);
			body.append('}');
		}
		if (own == counters)
		{
			code.append(body);
			return;
		}
		// the outermost repeated place starts the counters and copies the results into arrays;
		// they share one stack, so a repeated place fills the array of one rule
		Enumeration names = own.keys();
		while (names.hasMoreElements())
		{
			indent(code, indent);
			code.append(own.get(names.nextElement())).append(" = 0;");
		}
		code.append(body);
		names = own.keys();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			String type = symbols.getJavaType(name);
			String arrayName = symbols.registerType(symbols.toFieldName(name) + "_array", type);
			appendArrayCopy(code, indent, arrayName, (String) own.get(name), type);
		}
	}

	void appendMode(StringBuffer code)
	{
		if (mode == Multi)
			code.append('+');
		else if (mode == MultiOrNull)
			code.append('*');
	}
}
