package com.xml.parser.model;

import com.xml.generator.TrieNode;
import com.xml.util.NodeMap;

/** A tag of the document: its attributes and the tags it may hold */
public class ParseState {

	public static NodeMap visited; // states already walked by a pass

	public String name;
	public boolean skipStates; // virtual state holding the document's root tag, with no state of its own
	public boolean isTopLevel; // the document's root tag
	public TrieNode tagNode; // trie of the names that may follow '<' inside the tag
	public TrieNode nameNode; // trie of the tag's attribute names
	public ParseState[] childStates;
	/**
	 * -1 while empty.
	 */
	public int childStateCount; // last index
	public AttributeSpec[] attributes;
	public int lastAttributeIndex;

	public ParseState(String name) 
	{
		this.name = name;
		this.childStates = new ParseState[10];
		this.childStateCount = -1;
		this.attributes = new AttributeSpec[10];
		this.lastAttributeIndex = -1;
	}

	public void addChild(ParseState child) 
	{
		try 
		{
			// On overflow the count already points one past the end: 10 children double to 20, and
			// the new one lands at index 10.
			this.childStates[++this.childStateCount] = child;
		}
		catch (ArrayIndexOutOfBoundsException e) 
		{
			System.arraycopy(this.childStates, 0, this.childStates = new ParseState[this.childStateCount * 2], 0, this.childStateCount);
			this.childStates[this.childStateCount] = child;
		}
	}

	public void addAttribute(AttributeSpec attribute) 
	{
		try 
		{
			// This grows the same way as childStates.
			this.attributes[++this.lastAttributeIndex] = attribute;
		}
		catch (ArrayIndexOutOfBoundsException e) 
		{
			System.arraycopy(this.attributes, 0, this.attributes = new AttributeSpec[this.lastAttributeIndex * 2], 0, this.lastAttributeIndex);
			this.attributes[this.lastAttributeIndex] = attribute;
		}
	}

	public int getAttributeCount()
	{
		// Zero when no attribute was added.
		return this.lastAttributeIndex + 1;
	}

	public String capitalizedName()
	{
		// The name needs at least one character, since charAt(0) throws otherwise; "svg" gives
		// "Svg".
		char c = name.charAt(0);
		String rest = name.substring(1);
		return String.valueOf(c).toUpperCase().concat(rest);
	}
}
