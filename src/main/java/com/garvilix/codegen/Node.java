/*
 * Base class for grammar nodes that print themselves as grammar text and write generated Java
 * source into a StringBuffer. The static helpers build array type strings and join arrays of
 * names. The instance helpers each write one statement, and every line starts with a carriage
 * return and tabs. toString renders the node through the subclass's appendTo.
 */
package com.garvilix.codegen;

public abstract class Node implements SymbolResolver
{

	// Inserts "[s1]" before the trailing "[]" pairs of an array type
	public static final String addArrayIndex(String arrayType, String index)
	{
		char chars[] = arrayType.toCharArray();
		int i;
		if((i = chars.length) > 0)
		{
			// Steps back over trailing "[]" pairs: for "int[][]" i goes 7, 5, 3, so the element
			// type is "int" and dims is "[][]", and index "n" gives "int[n][][]". An empty type
			// skips the loop and yields just "[n]".
			for(; chars[i - 1] == ']'; i -= 2);
		}
		char elementType[] = new char[i];
		System.arraycopy(chars, 0, elementType, 0, i);
		char dims[] = new char[chars.length - i];
		System.arraycopy(chars, i, dims, 0, dims.length);
		return new String(elementType) + '[' + index + ']' + new String(dims);
	}

	void indent(StringBuffer code,int indent)
	{
		code.append('\r');
		while(indent -- > 0)
			code.append('\t');
	}


	public void appendArrayIncrement(StringBuffer code, int indent, String arrayElement, String iteratorValueName)
	{
		indent(code, indent);
		code.append("++").append(iteratorValueName).append(';');
		appendArrayPush(code, indent, arrayElement);
	}

	public void appendArrayPush(StringBuffer code, int indent, String arrayElement)
	{
		indent(code, indent);
		code.append("pushArrayElement(").append(arrayElement).append(");");
	}

	public void appendArrayCopy(StringBuffer code, int indent, String arrayName, String sizeName, String arrayType)
	{
		indent(code, indent);
		// The generated code pops sizeName elements off arraysStack: the pointer drops by the
		// size, and copying starts one slot above it into a newly allocated array.
		code.append("System.arraycopy(arraysStack, (arraysStackPtr-=");
		code.append(sizeName);
		code.append(")+1,").append(arrayName).append("= new ");
		code.append(addArrayIndex(arrayType, sizeName));
		code.append(",0,");
		code.append(sizeName);
		code.append(");");
	}

	public abstract String getName(SymbolTable symTab);

	public boolean isNullable(SymbolTable symTab)
	{
		return false;
	}

	/**
	 *
	 * Joins the rows of a two-dimensional array into one array
	 */
	public static String[] flatten(String names[][])
	{
			int nameLimit=  names.length;
			int i = nameLimit;
			int packedLength = 0;
			// The first pass adds up the row lengths so the result is allocated once; for example
			// {{"a","b"},{"c"}} becomes {"a","b","c"}.
			while(--i>=0)
				packedLength+= names[i].length;
			String[] packedNames = new String[packedLength];
			int j=0;
			for(i=0;i<nameLimit;++i)
			{
				System.arraycopy(names[i],0,packedNames,j,names[i].length);
				j+= names[i].length;
			}

			return packedNames;
	}

	public abstract void appendTo(StringBuffer code);


	@Override
	public String toString()
	{
		 StringBuffer sb = new StringBuffer();
		 appendTo(sb);
		 return sb.toString();
	}

}
