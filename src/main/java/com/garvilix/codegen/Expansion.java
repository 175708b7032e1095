package com.garvilix.codegen;

/** The alternatives of a rule, tried in order */
public class Expansion extends Node
{
	public Alternative[] alternatives;
	public boolean alwaysReturns; // the body cannot fall through
	public boolean tokenRule; // every alternative starts with a terminal
	SymbolTable symbols; // of the rule it was generated for

	/**
	 * Run validate first: terms[0] exists only when the alternative is not empty.
	 */
	public void prepare()
	{
		alwaysReturns = true;
		tokenRule = true;
		for (int i = 0; i < alternatives.length; i++)
		{
			if (!alternatives[i].returns())
				alwaysReturns = false;
			if (!(alternatives[i].terms[0] instanceof TerminalLiteral))
				tokenRule = false;
		}
	}

	public void validate()
	{
		if (alternatives == null || alternatives.length == 0)
			throw new GrammarException("A rule needs at least one alternative.");
		for (int i = 0; i < alternatives.length; i++)
			if (alternatives[i].terms == null || alternatives[i].terms.length == 0)
				throw new GrammarException("Alternative " + (i + 1) + " has no term.");
	}

	@Override
	public String getName(SymbolTable symTab)
	{
		return alternatives[0].getName(symTab);
	}

	@Override
	public boolean isNullable(SymbolTable symTab)
	{
		for (int i = 0; i < alternatives.length; i++)
			if (alternatives[i].isNullable(symTab))
				return true;
		return false;
	}

	public String[] getNames(int depth, SymbolTable symTab)
	{
		String[][] names = new String[alternatives.length][];
		for (int i = 0; i < alternatives.length; i++)
			names[i] = alternatives[i].getNames(depth, symTab);
		return flatten(names);
	}

	/**
	 * An alternative is entered when its first term that is not a code action matches, the code actions
	 * before that term written first in its block; one that starts with something that may be empty,
	 * or that holds only code actions, is entered at once, and closes the chain.
	 */
	public void generateCode(SymbolTable symbols, StringBuffer code, int indent)
	{
		// Kept for tokenTypeComment, which must therefore run after this.
		this.symbols = symbols;
		boolean closed = false;
		for (int i = 0; i < alternatives.length && !closed; i++)
		{
			Alternative alternative = alternatives[i];
			int firstIndex = 0; // of the first term that is not a code action, else of the last
			// Stopping at the last index means an alternative of only code actions uses its last
			// action as first.
			while (firstIndex < alternative.terms.length - 1 && alternative.terms[firstIndex] instanceof CodeAction)
				firstIndex++;
			Term first = alternative.terms[firstIndex];
			indent(code, indent + 1);
			if (i > 0)
				code.append("else ");
			// A nullable alternative becomes a plain block or the final else, and the loop stops
			// there, so any later alternative is never emitted.
			closed = alternative.isNullable(symbols) || first.isNullable(symbols);
			if (closed)
			{
				code.append('{');
				alternative.generateTerms(symbols, code, indent + 2, null, 0);
			}
			else
			{
				code.append("if (").append(first.matchTest(symbols, false)).append(") {");
				// The leading code actions go inside the block, after the match test, so they run
				// only when this alternative is taken.
				for (int j = 0; j < firstIndex; j++)
					alternative.terms[j].generateCode(symbols, code, indent + 2, null, false);
				first.generateCode(symbols, code, indent + 2, null, true);
				alternative.generateTerms(symbols, code, indent + 2, null, firstIndex + 1);
			}
			indent(code, indent + 1);
			code.append('}');
		}
		// Without a closing block the if-else chain can fall through, so the body may end without
		// a return.
		if (!closed)
			alwaysReturns = false;
	}

	/** the rule and the terminals that start its alternatives, with their values */
	public String tokenTypeComment(int first)
	{
		// For the bootstrap grammar this gives "term from 0 : LeftParenthesis=0 LowerThan=1 code=2
		// Identifier=3".
		StringBuffer sb = new StringBuffer(symbols.ruleName).append(" from ").append(first).append(" :");
		for (int i = 0; i < alternatives.length; i++)
		{
			String label = symbols.toLabel(((TerminalLiteral) alternatives[i].terms[0]).text);
			sb.append(' ').append(label).append('=').append(symbols.grammar.tokenType(label));
		}
		return sb.toString();
	}

	@Override
	public void appendTo(StringBuffer code)
	{
		for (int i = 0; i < alternatives.length; i++)
		{
			// Each alternative after the first starts a line of its own, as "\r\t| ".
			if (i > 0)
				code.append("\r\t| ");
			alternatives[i].appendTo(code);
		}
	}
}
