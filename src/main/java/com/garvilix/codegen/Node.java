package com.garvilix.codegen;

public abstract class Node implements SymbolResolver
{

	// Inserts "[s1]" before the trailing "[]" pairs of an array type
	public static final String addArrayIndex(String s, String s1)
	{
		char ac[] = s.toCharArray();
		int i;
		if((i = ac.length) > 0)
		{
			for(; ac[i - 1] == ']'; i -= 2);
		}
		char ac1[] = new char[i];
		System.arraycopy(ac, 0, ac1, 0, i);
		char ac2[] = new char[ac.length - i];
		System.arraycopy(ac, i, ac2, 0, ac2.length);
		return new String(ac1) + '[' + s1 + ']' + new String(ac2);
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
	 * 串联二维数组内的元素
	 */
	public static String[] flatten(String names[][])
	{
			int nameLimit=  names.length;
			int i = nameLimit;
			int packedLength = 0;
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
