/*
 * Holds one grammar rule and turns it into a Java method. initSymbols must run first, because
 * generateCode, getNames and the nullability check read the per-rule symbol table it creates.
 * generateCode checks the alternatives and writes the signature. It then renders the body into a
 * side buffer so the body's variables get registered, declares those variables, and appends the
 * body plus a default return when one is needed.
 */
package com.garvilix.codegen;

import java.util.Enumeration;

public class Rule extends Node
{
	public boolean isPublic = false;
	String ruleName;
	String paramDecl;
	String returnType;
	int arrayDims;
	int firstTokenType;

	Expansion expansion;

	public SymbolTable symbols;
	/**
	 * Re-entry flag read by isNullable; while it is set, a nested query on this rule answers true.
	 */
	boolean inNullableCheck = false;

	public Rule()
	{

	}
	public Rule(String returnType, int arrayDims, String name, Expansion expansion)
	{
		this.returnType = returnType;
		ruleName = name;
		this.arrayDims = arrayDims;
		this.expansion = expansion;
	}

	public Rule(String returnType, int arrayDims, String name, String paramDecl,
			Expansion expansion)
	{
		this.returnType = returnType;
		this.paramDecl = paramDecl;
		ruleName = name;
		this.arrayDims = arrayDims;
		this.expansion = expansion;
	}

	public void initSymbols(CodeEmitter grammar)
	{
		symbols = grammar.createSymbolTable(this);
	}

	/**
	 * Returns false instead of throwing: a GrammarException from the name and type checks or from
	 * the expansion is printed along with the rule name.
	 */
	public boolean validate()
	{
		try
		{
			if(ruleName.equals("empty"))
				throw new GrammarException("'empty' is not a valid rule name.");
			if(returnType.equals("boolean"))
				throw new GrammarException("'boolean' is not a valid rule type.");
			if(returnType.equals("void"))
				throw new GrammarException("'void' is not a valid rule type.");
			expansion.validate();
		} catch (GrammarException ex)
		{
			System.out.println("\rError in rule " + ruleName);

			System.out.println(ex.getMessage());
			return false;
		}
		return true;
	}

	public void checkAlternatives()
	{
		int nullableCount = 0;
		Alternative alternatives[] = expansion.alternatives;
		int index = alternatives.length;
		while (--index >= 0)
		{
			if (alternatives[index].isNullable(symbols))
			{
				++nullableCount;
			}
		}
		// Two nullable alternatives make the choice ambiguous. An alternative that reaches this
		// rule again also counts as nullable through the re-entry flag, which is the dead-loop
		// case.
		if (nullableCount >= 2)
		{
			throw new GrammarException("Rule " + ruleName
					+ " : Several alternatives may end empty, or one alternative may dead loop.");
		}
	}

	@Override
	public String getName(SymbolTable symTab) 
	{
		return ruleName;
	}

	public String[] getNames(int depth)
	{
			return expansion.getNames(depth,symbols);
	}

	public void generateCode(CodeEmitter grammar, StringBuffer code, int indent)
	{
		checkAlternatives();
		indent(code, indent);
		if (isPublic)
		{
			code.append("public ");
		}
		else
		{
			code.append("private ");
		}
		code.append(returnType);
		for(int i=1;i<=arrayDims;++i)
			code.append("[]");
			// Runs once after the dimension loop, separating the type from the method name.
			code.append(" ");
		code.append(ruleName);
		code.append("(");
		if(paramDecl!=null)
			code.append(paramDecl);
		code.append("){");
		StringBuffer interimCode = new StringBuffer();

		// The body is generated first so that the variables it registers in symbols are known
		// before the declarations below are written; the declarations follow the hashtable's
		// enumeration order.
		expansion.generateCode(symbols, interimCode, indent );
		Enumeration enumer = symbols.types.keys();
		String name;
		while (enumer.hasMoreElements())
		{
			name = (String) enumer.nextElement();
			indent(code, indent + 1);
			code.append(symbols.getRegisteredType(name));
			code.append(" ");
			code.append(name);
			code.append(";");
		}
		indent(code, 0);
		code.append(interimCode.toString());
		// A default return is added only when the expansion may fall through and the rule cannot
		// end empty; object types return null, all others return 0.
		if(!expansion.alwaysReturns && !isNullable(symbols))
		{
			indent(code, indent + 1);
			code.append("return ");
			if(grammar.isObjectType(grammar.javaTypeOf(ruleName)))
				code.append("null;");
			else
				code.append("0;");
		}
		indent(code, indent);
		code.append("}");
	}

	// Guards against endless recursion on left-recursive rules
	@Override
	public boolean isNullable(SymbolTable symTab)
	{
		if (inNullableCheck)
			return true;
		inNullableCheck = true;
		try
		{
			return expansion.isNullable(symTab);
		} finally
		{
			inNullableCheck = false;
		}
	}

	@Override
	public void appendTo(StringBuffer code )
	{
		code.append(returnType);
		for(int i=1;i<=arrayDims;++i)
			code.append("[]");
		code.append(" ");
		code.append(ruleName);
		if(paramDecl!=null && paramDecl.length()>0)
		{
			code.append("(");
			code.append(paramDecl);
			code.append(")");
		}
		code.append(" = \r\t");
		expansion.appendTo(code);
		code.append(" ;");
	}


}
