package com.garvilix.codegen;

/** A grammar that cannot be turned into a parser; generate() reports it */
public class GenerationException extends RuntimeException
{
	public GenerationException(String message)
	{
		super(message);
	}
}
