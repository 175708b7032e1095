package com.garvilix.codegen;

/** A grammar that breaks a rule of grammars */
public class GrammarException extends GenerationException
{
	public GrammarException(String message)
	{
		super(message);
	}
}
