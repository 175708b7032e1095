/*
 * Numbers the terminals that a ParserGenerator's rules use, and answers the generated code's
 * questions about rules and their Java types. The constructor numbers the starting terminals of
 * token rules first and records where each rule's numbers begin. Later toLabel calls append
 * further labels, and appendTo writes every label as a TerminalSymbols constant equal to its
 * index.
 */
package com.garvilix.codegen;

/** What the rules of a ParserGenerator generate with: their types and the numbers of their terminals */
class CodeEmitter
{
	static final String PRIMITIVE_TYPES = " boolean byte char short int long float double ";

	ParserGenerator generator;
	String[] labels = new String[10]; // by token type
	int labelCount = -1;

	public CodeEmitter(ParserGenerator generator)
	{
		this.generator = generator;
		// the terminals that start a token rule run on from its firstTokenType
		for (int i = 0; i < generator.rules.length; i++)
		{
			Expansion expansion = generator.rules[i].expansion;
			if (expansion.tokenRule)
			{
				// The next new label gets this number; a label seen before keeps its earlier one.
				generator.rules[i].firstTokenType = labelCount + 1;
				for (int j = 0; j < expansion.alternatives.length; j++)
					toLabel(((TerminalLiteral) expansion.alternatives[j].terms[0]).text);
			}
		}
	}

	public SymbolTable createSymbolTable(Rule rule)
	{
		SymbolTable symbols = new SymbolTable();
		symbols.grammar = this;
		symbols.ruleName = rule.ruleName;
		return symbols;
	}

	public Rule findRule(String name)
	{
		for (int i = generator.rules.length; --i >= 0;)
			if (generator.rules[i].ruleName.equals(name))
				return generator.rules[i];
		return null;
	}

	public String javaTypeOf(String ruleName)
	{
		Rule rule = findRule(ruleName);
		if (rule == null)
			throw new GenerationException("Unknown rule : " + ruleName);
		String type = rule.returnType;
		for (int i = 1; i <= rule.arrayDims; ++i)
			type += "[]";
		return type;
	}

	public boolean isObjectType(String javaType)
	{
		// The padding stops partial matches: "in" becomes " in ", which the list lacks, so it
		// counts as an object type.
		return PRIMITIVE_TYPES.indexOf(" " + javaType + " ") < 0;
	}

	/** the name of a terminal in TerminalSymbols: its alias, else its text */
	public String toLabel(String text)
	{
		String label = (String) generator.aliases.get(text);
		if (label == null)
			label = text;
		if (tokenType(label) < 0)
		{
			try
			{
				labels[++labelCount] = label;
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				// labelCount is already past the end: at 10 the array doubles to 20, the first 10
				// labels are copied and the new one goes at index 10.
				System.arraycopy(labels, 0, labels = new String[labelCount * 2], 0, labelCount);
				labels[labelCount] = label;
			}
		}
		return label;
	}

	public int tokenType(String label)
	{
		// Searches from the last label down and gives -1 when the label is absent.
		int i = labelCount + 1;
		while (--i >= 0 && !labels[i].equals(label));
		return i;
	}

	public String toFieldName(String name)
	{
		return name;
	}

	public void appendTo(StringBuffer sb)
	{
		sb.append("\r\rinterface TerminalSymbols {");
		for (int i = 0; i <= labelCount; i++)
			sb.append("\r\tint ").append(labels[i]).append(" = ").append(i).append(';');
		sb.append("\r}");
	}
}
