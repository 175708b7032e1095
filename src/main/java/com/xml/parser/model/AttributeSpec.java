package com.xml.parser.model;

public class AttributeSpec {

	public String name;
	public boolean optional; // may be left out of its tag

	public AttributeSpec(String name, boolean optional) 
	{
		this.name = name;
		this.optional = optional;
	}
}
