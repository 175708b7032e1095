package com.garvilix.codegen;

/** What resolves the symbols of a grammar: its nodes and the symbol tables of its rules */
public interface SymbolResolver
{
}
