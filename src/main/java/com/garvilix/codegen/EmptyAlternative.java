package com.garvilix.codegen;

/** The alternative that matches nothing: only code actions follow it */
public class EmptyAlternative extends Alternative
{
	@Override
	public boolean isNullable(SymbolTable symTab)
	{
		return true;
	}

	@Override
	public void appendTo(StringBuffer code)
	{
		code.append("empty ");
		super.appendTo(code);
	}
}
