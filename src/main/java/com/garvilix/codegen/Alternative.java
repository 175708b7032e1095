package com.garvilix.codegen;

import java.util.Hashtable;

/** A sequence of terms */
public class Alternative extends Node
{
	public Term[] terms;

	@Override
	public String getName(SymbolTable symTab)
	{
		return terms[0].getName(symTab);
	}

	@Override
	public boolean isNullable(SymbolTable symTab)
	{
		for (int i = 0; i < terms.length; i++)
			if (!terms[i].isNullable(symTab))
				return false;
		return true;
	}

	/** the labels of the terms that can start it: each term's, until one that cannot be empty */
	public String[] getNames(int depth, SymbolTable symTab)
	{
		String[][] names = new String[terms.length][];
		boolean reached = true;
		for (int i = 0; i < terms.length; i++)
		{
			names[i] = reached ? terms[i].getNames(depth, symTab) : new String[0];
			reached = reached && terms[i].isNullable(symTab);
		}
		return flatten(names);
	}

	/** writes its terms from the given index on, each one required */
	void generateTerms(SymbolTable symbols, StringBuffer code, int indent, Hashtable counters, int from)
	{
		for (int i = from; i < terms.length; i++)
			terms[i].generateCode(symbols, code, indent, counters, false);
	}

	boolean returns()
	{
		Term last = terms[terms.length - 1];
		return last instanceof CodeAction && ((CodeAction) last).returns();
	}

	@Override
	public void appendTo(StringBuffer code)
	{
		for (int i = 0; i < terms.length; i++)
		{
			if (i > 0)
				code.append(' ');
			terms[i].appendTo(code);
		}
	}
}
