/*
 * Generates the Java for a call of a rule. The result goes into a field registered under the
 * rule's field name. The call counts as matched when that field is non-null, or non-zero for a
 * primitive type. Inside a repeated place, each result is pushed through a counter kept per rule.
 */
package com.garvilix.codegen;

import java.util.Hashtable;

/** A call of a rule, its result kept in the local of the rule's name */
public class NonTerminal extends Term
{
	public String name;
	public String arguments;

	@Override
	public String getName(SymbolTable symTab)
	{
		return name;
	}

	@Override
	public boolean isNullable(SymbolTable symTab)
	{
		return super.isNullable(symTab) || symTab.isNullable(this);
	}

	@Override
	public String[] getNames(int depth, SymbolTable symTab)
	{
		Rule rule = symTab.getRule(name);
		if (depth <= 0 || rule == null)
			return new String[0];
		// Depth limits how far rule calls are followed, so a rule that starts with itself stops at
		// zero. An unknown rule adds no labels.
		return rule.getNames(depth - 1);
	}

	String call(SymbolTable symbols)
	{
		String field = symbols.registerType(symbols.toFieldName(name), symbols.getJavaType(name));
		String paramDecl = symbols.getRule(name).paramDecl;
		// Arguments are written only when the rule declares parameters and this call supplies
		// them. Otherwise the call has empty parentheses.
		return field + " = " + name + "(" + (paramDecl != null && arguments != null ? arguments : "") + ")";
	}

	@Override
	String matchTest(SymbolTable symbols, boolean required)
	{
		boolean object = symbols.isObjectType(symbols.getJavaType(name));
		return "((" + call(symbols) + (object ? ") != null)" : ") != 0)");
	}

	@Override
	void appendRequired(SymbolTable symbols, StringBuffer code, int indent, Hashtable counters)
	{
		if (!symbols.isNullable(this))
		{
			super.appendRequired(symbols, code, indent, counters);
			return;
		}
		// a nullable rule always matches
		indent(code, indent);
		code.append(call(symbols)).append(';');
		appendMatched(symbols, code, indent, counters);
	}

	@Override
	void appendMatched(SymbolTable symbols, StringBuffer code, int indent, Hashtable counters)
	{
		if (counters == null)
			return;
		String counter = (String) counters.get(name);
		// Each rule name gets one int counter, made on its first result, so repeated calls of one
		// rule in a repeated place share it.
		if (counter == null)
			counters.put(name, counter = symbols.registerType(symbols.nextInterimName(), "int"));
		appendArrayIncrement(code, indent, symbols.toFieldName(name), counter);
	}

	@Override
	public void appendTo(StringBuffer code)
	{
		code.append(name);
		if (arguments != null)
			code.append('(').append(arguments).append(')');
		appendMode(code);
	}
}
