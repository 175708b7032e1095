package com.garvilix.codegen;

/** A terminal, named by its text or by the alias of its text */
public class TerminalLiteral extends Term
{
	public String text;

	@Override
	public String getName(SymbolTable symTab)
	{
		return symTab.toLabel(text);
	}

	@Override
	public String[] getNames(int depth, SymbolTable symTab)
	{
		return new String[] { symTab.toLabel(text) };
	}

	@Override
	String matchTest(SymbolTable symbols, boolean required)
	{
		return (required ? "getAndConsumeTokenType(" : "getTokenType(") + symbols.toLabel(text) + ")";
	}

	@Override
	public void appendTo(StringBuffer code)
	{
		code.append('\'').append(text).append('\'');
		appendMode(code);
	}
}
