/*
 * Generates a bracketed group. The group is tested by its first term, and once that term matches,
 * the remaining terms must all follow.
 */
package com.garvilix.codegen;

import java.util.Hashtable;

/** A group of terms, its separator alternative, repeated by its mode */
public class SeparatedTerm extends Term
{
	public Alternative separator;

	@Override
	public String getName(SymbolTable symTab)
	{
		return separator.getName(symTab);
	}

	@Override
	public boolean isNullable(SymbolTable symTab)
	{
		return super.isNullable(symTab) || separator.isNullable(symTab);
	}

	@Override
	public String[] getNames(int depth, SymbolTable symTab)
	{
		return separator.getNames(depth, symTab);
	}

	@Override
	String matchTest(SymbolTable symbols, boolean required)
	{
		return separator.terms[0].matchTest(symbols, required);
	}

	@Override
	void appendMatched(SymbolTable symbols, StringBuffer code, int indent, Hashtable counters)
	{
		// The first term is written as already taken by the test, and the terms from index 1 on
		// are written as required. Counters pass through unchanged, so results inside the group
		// fill the arrays of the enclosing place.
		separator.terms[0].generateCode(symbols, code, indent, counters, true);
		separator.generateTerms(symbols, code, indent, counters, 1);
	}

	@Override
	void appendRequired(SymbolTable symbols, StringBuffer code, int indent, Hashtable counters)
	{
		separator.generateTerms(symbols, code, indent, counters, 0);
	}

	@Override
	public void appendTo(StringBuffer code)
	{
		code.append("[ ");
		separator.appendTo(code);
		code.append(" ]");
		appendMode(code);
	}
}
