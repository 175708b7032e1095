/*
 * Builds a character trie over a set of strings and collapses single-child chains so each node can
 * hold a run of characters. Callers add strings to a root, then call build, compact and assignId
 * in that order. build spreads the strings down one character per level, compact merges chains and
 * frees the strings, and assignId numbers the nodes in pre-order. The first character of a node's
 * prefix decides whether a completed word is a closing tag, a comment or a plain final node.
 */
package com.xml.generator;

import com.xml.parser.model.ParseState;

public class TrieNode {

	public ParseState tag; // Tag de reference
	public TrieNode[] children;
	public int childCount;
	public char[] chars;
	public int charCount;
	public String prefix;
	public int nodeId;
	public boolean root; // Racine
	public boolean attribute; // Arbre des attributs
	public boolean commentTag; // Enfant d'un tag commentaire
	public boolean finalNode; // Feuille
	public boolean closingTag; // Enfant d'une balise fermante
	public boolean checkFirstChar; // Racine dont aucun état parent n'a lu le premier caractère
	public String[] strings; // Chaînes restant à insérer dans l'arbre, libérées par compact()
	public int stringCount;
	
	public TrieNode(ParseState tag) 
	{
		this.tag = tag;
		this.chars = new char[10];
		// Each count holds the last used index, starting at -1; every array starts with ten slots
		// and doubles when full.
		this.charCount = -1;
		this.strings = new String[10];
		this.stringCount = -1;
		this.children = new TrieNode[10];
		this.childCount = -1;
		this.finalNode = false;
		this.closingTag = false;
		this.root = false;
		this.prefix = "";
	}

	public void addChar(char c) 
	{
		try 
		{
			// The pre-increment runs before the bounds check fails, so in the handler charCount
			// already equals the old length: with ten chars it becomes 10, the array grows to 20,
			// ten are copied and c goes to slot 10.
			this.chars[++this.charCount] = c;
		}
		catch (ArrayIndexOutOfBoundsException e) 
		{
			System.arraycopy(this.chars, 0, this.chars = new char[this.charCount * 2], 0, this.charCount);
			this.chars[this.charCount] = c;
		}
	}

	public void addString(String s) 
	{
		try 
		{
			this.strings[++this.stringCount] = s;
		}
		catch (ArrayIndexOutOfBoundsException e) 
		{
			System.arraycopy(this.strings, 0, this.strings = new String[this.stringCount * 2], 0, this.stringCount);
			this.strings[this.stringCount] = s;
		}
	}

	public void addChild(TrieNode child) 
	{
		try 
		{
			this.children[++this.childCount] = child;
		}
		catch (ArrayIndexOutOfBoundsException e) 
		{
			System.arraycopy(this.children, 0, this.children = new TrieNode[this.childCount * 2], 0, this.childCount);
			this.children[this.childCount] = child;
		}
	}
	
	public void build()
	{
		int i = this.stringCount + 1;
		while (--i >= 0) 
		{
			final String s = this.strings[i];
			// An empty remainder means the path to this node spells a whole string.
			if (s.equals("")) 
			{
				if (this.prefix.charAt(0) == '/') 
				{
					this.finalNode = false;
					this.closingTag = true;
					this.commentTag = false;
				}
				else if(this.prefix.charAt(0) == '!') // Balise commentaire ou déclaration de type
				{
					this.finalNode = false;
					this.closingTag = false;
					this.commentTag = true;
				}
				else 
				{
					this.finalNode = true;
					this.closingTag = false;
					this.commentTag = false;
				}
			}
			else 
			{
				final char char1 = s.charAt(0);
				// Children are keyed by their first character; each non-empty string passes its
				// tail down to the child that starts with its head.
				TrieNode e = this.findChild(char1);
				if (e == null) 
				{
					e = new TrieNode(this.tag);
					e.attribute = this.attribute;
					e.addChar(char1);
					e.prefix = this.prefix.concat(String.valueOf(char1));
					this.addChild(e);
				}
				e.addString(s.substring(1));
			}
		}
		
		// Children are built only after every string here has been distributed, since each child's
		// list must be complete first.
		i = this.childCount + 1;
		while (--i >= 0) 
		{
			this.children[i].build();
		}
	}
	
	public TrieNode findChild(char char1) 
	{
		int i = this.childCount + 1;
		while (--i >= 0) 
		{
			final TrieNode e = this.children[i];
			if (e.chars[0] == char1) 
			{
				return e;
			}
		}
		return null;
	}

	public void compact() 
	{
		// childCount 0 means exactly one child. A non-final node with one child absorbs it, taking
		// its character, children, flags and prefix, and repeats, so a root over the chain b-o-o-k
		// becomes one node holding book. A root that absorbs a child sets checkFirstChar.
		if (!this.finalNode && this.childCount == 0) 
		{
			final TrieNode child = this.children[0];
			this.addChar(child.chars[0]);
			this.children = child.children;
			this.childCount = child.childCount;
			this.finalNode = child.finalNode;
			this.closingTag = child.closingTag;
			this.prefix = child.prefix;
			this.commentTag = child.commentTag;
			this.checkFirstChar = this.root;
			this.compact();
		}
		else 
		{
			int i = this.childCount + 1;
			while (--i >= 0) 
			{
				this.children[i].compact();
			}
		}
		this.strings = null;
		this.stringCount = -1;
	}
	
	public void assignId()
	{
		// Pre-order: this node takes the next counter value before its children, which are visited
		// from the last index down.
		nodeId = TagParser.nodeCounter++;
		
		int i = this.childCount + 1;
		while (--i >= 0) 
		{
			this.children[i].assignId();
		}
	}

	@Override
	public String toString() 
	{
		StringBuffer result = new StringBuffer("Tag\n").append("characters : ");
		
		int i = -1;
		while (++i < this.charCount + 1) 
		{
			result.append(this.chars[i]);
		}
		
		result.append("\n\n").append("Strings :\n");
		i = -1;
		while (++i < this.stringCount + 1) 
		{
			result.append("\t" + this.strings[i] + "\n");
		}
		
		result.append("\nid : " + nodeId);
		
		if (this.finalNode)
		{
			result.append("\nfinal node\n");
		}
		return result.toString();
	}
	
	public String capitalizedName()
	{
		// Attribute nodes join the capitalised tag name and capitalised prefix, so tag item with
		// prefix id gives ItemId; element nodes capitalise the prefix alone, so book gives Book.
		if(this.attribute)
		{
			char c1 = this.tag.name.charAt(0);
			String rest1 = this.tag.name.substring(1);
			char c2 = prefix.charAt(0);
			String rest2 = prefix.substring(1);
			return String.valueOf(c1).toUpperCase().concat(rest1).concat(String.valueOf(c2).toUpperCase()).concat(rest2);
		}
		else
		{
			char c = prefix.charAt(0);
			String rest = prefix.substring(1);
			return String.valueOf(c).toUpperCase().concat(rest);
		}
	}
}
