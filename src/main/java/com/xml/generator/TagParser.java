/*
 * Turns a tree of parse states into per-state tries and drives code generation from them. parse
 * wraps the root state in a nameless holder and builds an element trie and an attribute trie for
 * each reachable state. It then hands the holder to the generator and runs the analyzer's two
 * passes on the root. The static visited map on ParseState is shared by every traversal, so it is
 * replaced before each one.
 */
package com.xml.generator;

import com.xml.parser.model.ParseState;
import com.xml.util.NodeMap;
import com.xml.codegen.TagAnalyzer;
import com.xml.codegen.XmlParserGenerator;

import java.util.Arrays;
import java.util.List;

public class TagParser {
	
	/**
	 * Running id source read by TrieNode.assignId. The constructor resets it, and it keeps
	 * counting across every trie built in one run, so ids are unique within that run.
	 */
	public static int nodeCounter = 0;
	private static final List<String> keywords = Arrays.asList("abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
			"const", "continue", "default", "do", "double", "else", "enum", "extends", "false", "final", "finally", "float", "for",
			"goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "null", "package",
			"private", "protected", "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
			"throw", "throws", "transient", "true", "try", "void", "volatile", "while");
	
	public XmlParserGenerator generator; // non statique !!!
	
	public GeneratorConfig config;
	public ParseState rootTag;
	public TagAnalyzer tagAnalyzer;

	public TagParser(ParseState root, GeneratorConfig config) 
	{
		nodeCounter = 0;
		rootTag = root;
		this.config = config;
		generator = new XmlParserGenerator(config);
		tagAnalyzer = new TagAnalyzer(config);
	}
	
	public void parse()
	{
		// The holder has an empty name and skipStates set, so the root's own name becomes a string
		// in the holder's element trie, while the holder itself gets no closing-tag or comment
		// entry.
		final ParseState tagTmp = new ParseState("");
		tagTmp.skipStates = true;
		tagTmp.addChild(rootTag);
		rootTag.isTopLevel = true;
		
		ParseState.visited = new NodeMap();
		// Tries are built first so every reachable state has its tagNode and nameNode set when the
		// generator receives the holder.
		buildTrie(tagTmp);
		generator.generateTagsInterface(tagTmp);
		generator.generateXmlParser(tagTmp);
		tagAnalyzer.prepare();
		
		ParseState.visited = new NodeMap();
		tagAnalyzer.firstPass(rootTag);
		
		ParseState.visited = new NodeMap();
		tagAnalyzer.secondPass(rootTag);
		
		System.out.println("Parser finished");
	}
	
	private void buildTrie(final ParseState parseState) 
	{
		// Marked before recursing, so a state reached again through a cycle or a shared child is
		// built only once.
		ParseState.visited.put(parseState, new Object()); // Marque l'état comme déjà traité
		
		final TrieNode arbreElements = new TrieNode(parseState);
		arbreElements.root = true;
		arbreElements.attribute = false;
		parseState.tagNode = arbreElements;
		
		// Counts are last indexes, -1 when empty, so this walks from the last child down to index
		// 0. For a state book with one child title, the trie holds title, /book and !--.
		int i = parseState.childStateCount + 1;
		while (--i >= 0) 
		{
			arbreElements.addString(parseState.childStates[i].name);
		}
		if (!parseState.skipStates) 
		{
			arbreElements.addString(String.valueOf('/').concat(parseState.name));
			arbreElements.addString("!--");
		}
		arbreElements.build();
		arbreElements.compact();
		arbreElements.assignId();
		
		final TrieNode arbreAttributs = new TrieNode(parseState);
		arbreAttributs.attribute = true;
		parseState.nameNode = arbreAttributs;
		
		i = parseState.lastAttributeIndex + 1;
		while (--i >= 0) 
		{
			arbreAttributs.addString(parseState.attributes[i].name);
		}
		arbreAttributs.build();
		arbreAttributs.compact();
		arbreAttributs.assignId();
		
		i = parseState.childStateCount + 1;
		while (--i >= 0) 
		{
			final ParseState child = parseState.childStates[i];
			if (ParseState.visited.get(child) == null) 
			{
				this.buildTrie(child);
			}
		}
	}
	
	/**
	 * Prefixes an underscore to Java reserved words and literals, so class becomes _class; any
	 * other string is returned as given.
	 */
	public static String escapeKeyword(String s)
	{
		if(isKeyword(s))
		{
			return '_' + s;
		}
		else
		{
			return s;
		}
	}
	
	private static boolean isKeyword(String word) 
	{
	    return keywords.contains(word);
	}
}
