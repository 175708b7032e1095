/*
 * Per-rule table of generated local variables and their Java types, plus a counter for unique
 * hidden names. Grammar lookups are passed on to the CodeEmitter in grammar, which must be
 * assigned before those calls because the constructor leaves it null.
 */
package com.garvilix.codegen;

import java.util.Hashtable;

class SymbolTable implements SymbolResolver
{
	Hashtable types;
	CodeEmitter grammar;
	String ruleName;

	public SymbolTable()
	{
		types = new Hashtable();
	}

	public String registerType(String typeName,String type)
	{
			// Only a trailing "_array" adds an array suffix: registerType("x_array", "int") stores
			// "int[]".
			if(typeName.indexOf("_array",typeName.length()-"_array".length()) >= 0)
				type += "[]";
			types.put(typeName, type);
			return typeName;
	}

	public Rule getRule(String name)
	{
		return grammar.findRule(name );
	}

	public String getJavaType(String grammarType)
	{
		return grammar.javaTypeOf(grammarType);
	}

	public boolean isObjectType(String grammarType)
	{
		return grammar.isObjectType(grammarType);
	}

	public boolean isNullable(NonTerminal e)
	{
		Rule r = grammar.findRule(e.name);
		if (r == null)
			return false;
		return r.isNullable(r.symbols);
	}

	int counter = -1;

	public String nextId()
	{
		// Interim and loop names share this counter, which starts at 0, so successive calls can
		// give I_hidden0 and then Loop_hidden1.
		return String.valueOf(++counter);
	}

	public String nextInterimName()
	{
		return "I_hidden" + nextId();
	}

	public String nextLoopName()
	{
		return "Loop_hidden" + nextId();
	}

	public String toLabel(String n)
	{
		return grammar.toLabel(n);
	}

	public String toFieldName(String n)
	{
		return grammar.toFieldName(n);
	}

	public String  getRegisteredType(String name)
	{
		return (String) types.get(name);
	}

}
