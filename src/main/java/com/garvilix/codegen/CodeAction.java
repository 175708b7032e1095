package com.garvilix.codegen;

import java.util.Hashtable;

/** Java code written where it stands in its alternative */
public class CodeAction extends Term
{
	public String code;

	@Override
	public String getName(SymbolTable symTab)
	{
		return code;
	}

	@Override
	public boolean isNullable(SymbolTable symTab)
	{
		return true;
	}

	@Override
	String matchTest(SymbolTable symbols, boolean required)
	{
		return "true";
	}

	@Override
	public void generateCode(SymbolTable symbols, StringBuffer code, int indent, Hashtable counters, boolean matched)
	{
		indent(code, indent);
		code.append(this.code);
	}

	/** true when the code ends with a return or a throw, so nothing after it is reached */
	boolean returns()
	{
		String s = code.trim();
		s = s.substring(s.lastIndexOf(';', s.length() - 2) + 1).trim();
		return s.startsWith("return") || s.startsWith("throw");
	}

	@Override
	public void appendTo(StringBuffer code)
	{
		code.append('#').append(this.code).append('#');
	}
}
