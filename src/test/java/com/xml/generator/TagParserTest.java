/*
 * Tests that TagParser turns a tree of ParseState tags, each with mandatory or optional
 * attributes, into Java sources for a parser of those tags. generateAndCompile rewrites the
 * generated dialect into plain Java, compiles it with a stubbed runtime and a String-reading
 * subclass, and loads the result; parse and tree then drive and inspect it by reflection. Other
 * tests check that failed writes are printed and how TrieNode shares prefixes and folds
 * single-child chains.
 */
package com.xml.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xml.parser.model.AttributeSpec;
import com.xml.parser.model.ParseState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import support.Sources;

public class TagParserTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each name goes through config.className to locate a generated file, and all of them are
	 * compiled together, so every one must have been written.
	 */
	static final String[] FILES = { "TagsId", "XmlParser", "XmlElementIds", "XmlTag", "XmlElementSvg", "XmlElementRect", "XmlElementG" };

	// the .iceTea runtime, stubbed, and a parser reading a String
	static final String[] RUNTIME = {
		"com/is2t/C/A/A.java", "package com.is2t.C.A; public interface A { default void delete(Object o) {} default void free(Object o) {} }",
		"com/is2t/C/A/B.java", "package com.is2t.C.A; public class B { public static char readUnicode(Object parser) { return '?'; } }",
		"gen/TextParser.java", "package gen; public class TextParser extends XmlParser { public String text; int position = -1;\n"
			+ "public char read() { return ++position < text.length() ? text.charAt(position) : '\\u001a'; }\n"
			+ "public int getCurrentPosition() { return position; } }" };

	// svg (width mandatory, class optional) holding rect (x mandatory) and g, where g holds rect and g
	static Class<?> generateAndCompile(boolean errorChecks) throws Exception {
		// g is added as its own child so g can nest to any depth; the attributes named class and
		// new come out as fields _class and _new, which is how tree reads them.
		ParseState svg = new ParseState("svg");
		svg.addAttribute(new AttributeSpec("width", false));
		svg.addAttribute(new AttributeSpec("class", true));
		ParseState rect = new ParseState("rect");
		rect.addAttribute(new AttributeSpec("x", false));
		rect.addAttribute(new AttributeSpec("new", true));
		ParseState g = new ParseState("g");
		g.addChild(rect);
		g.addChild(g);
		svg.addChild(rect);
		svg.addChild(g);
		GeneratorConfig config = new GeneratorConfig();
		// A fresh folder per call keeps one generation from overwriting another's files.
		config.outputDir = folder.newFolder().getPath();
		config.packageName = "gen";
		config.generateErrorChecks = errorChecks;
		new TagParser(svg, config).parse();

		// List.of gives a fixed list, so it is copied before generated sources are appended.
		List<String> sources = new ArrayList<String>(List.of(RUNTIME));
		for (String name : FILES) {
			String text = Files.readString(Path.of(config.fileFor(config.className(name))));
			// A NUL in a source would likely break compilation, so it is reported with the file
			// name instead.
			assertEquals(name + " holds a NUL", -1, text.indexOf('\0'));
			sources.add("gen/" + name + ".java");
			// Maps the dialect to Java: both noInit allocations become new, Array.copy becomes
			// System.arraycopy, toStringAndFree becomes toString, and "delete x;" becomes
			// "delete(x);", a call matching the stub interface's delete(Object).
			sources.add(text.replace("alloca noInit ", "new ").replace("new noInit ", "new ").replace("Array.copy(", "System.arraycopy(")
					.replace("toStringAndFree()", "toString()").replaceAll("delete (\\w+);", "delete($1);"));
		}
		// TextParser is loaded because it supplies the text field and the read method that the
		// generated parser relies on.
		return Sources.compile(new File(config.outputDir, "classes"), sources.toArray(new String[0])).loadClass("gen.TextParser");
	}

	/**
	 * Builds a parser, sets its text, runs parse and asserts its boolean result equals parsed,
	 * using the input as the failure message.
	 */
	static Object parse(Class<?> parserClass, String xml, boolean parsed) throws Exception {
		Object parser = parserClass.getDeclaredConstructor().newInstance();
		parserClass.getField("text").set(parser, xml);
		assertEquals(xml, parsed, parserClass.getMethod("parse").invoke(parser));
		return parser;
	}

	// the tree under a tag: Name[attribute values](children)
	static String tree(Object tag) throws Exception {
		// Strips the class prefix, so XmlElementRect becomes Rect.
		String s = tag.getClass().getSimpleName().substring("XmlElement".length());
		// Attributes missing from a class throw NoSuchFieldException and are skipped; unset ones
		// are null and left out.
		for (String attribute : new String[] { "width", "_class", "x", "_new" })
			try {
				char[] value = (char[]) tag.getClass().getField(attribute).get(tag);
				if (value != null)
					s += "[" + new String(value) + "]";
			} catch (NoSuchFieldException e) {
			}
		Object child = tag.getClass().getField("firstChild").get(tag);
		if (child != null) {
			s += "(";
			// Children are a linked list from firstChild through nextBrother; each is followed by
			// a space and the last space is trimmed before the closing parenthesis.
			for (; child != null; child = child.getClass().getField("nextBrother").get(child))
				s += tree(child) + " ";
			s = s.trim() + ")";
		}
		return s;
	}

	@Test
	public void parseWritesAnXmlParserThatBuildsTheTree() throws Exception {
		Class<?> parserClass = generateAndCompile(true);
		// Expected tree: the text before rect ends up in the root's data, the comment adds no
		// node, and whitespace inside g adds none either.
		Object parser = parse(parserClass, " <svg width=\"10\" class='a'>text<rect x=\"1\"/><!-- note --><g> <rect x='2' new='3'></rect> </g></svg>", true);
		Object root = parserClass.getField("currentXmlTag").get(parser);
		assertEquals("Svg[10][a](Rect[1] G(Rect[2][3]))", tree(root));
		assertEquals("text", new String((char[]) root.getClass().getField("data").get(root)));

		// a comment before the root tag
		parse(parserClass, "<!--x--><svg width='1'/>", true);

		// a tag that holds itself, nested
		root = parserClass.getField("currentXmlTag").get(parse(parserClass, "<svg width='1'><g><g><g/><rect x='3'/></g></g></svg>", true));
		assertEquals("Svg[1](G(G(G Rect[3])))", tree(root));

		// the root tag's first letter is checked too; a missing mandatory or a repeated attribute stops the parse
		parse(parserClass, "<xvg width='1'/>", false);
		Object parser2 = parse(parserClass, "<svg class='a'></svg>", false);
		// Code 2 marks a missing mandatory attribute, and errorString names it.
		assertEquals(2, parserClass.getField("errorCode").get(parser2));
		assertEquals("width", parserClass.getField("errorString").get(parser2));
		// Code 1 marks an attribute given twice.
		assertEquals(1, parserClass.getField("errorCode").get(parse(parserClass, "<svg width='1' width='2'></svg>", false)));
		// circle is not a declared child of svg, so the parse fails.
		parse(parserClass, "<svg width='1'><circle/></svg>", false);
	}

	@Test
	public void aFailedWriteIsPrinted() throws Exception {
		// /dev/full fails every write for lack of space; the test is skipped where it is absent.
		Assume.assumeTrue(new File("/dev/full").exists());
		GeneratorConfig config = new GeneratorConfig();
		config.outputDir = folder.newFolder().getPath();
		config.packageName = "gen";
		// The parent of fileFor("") is the package directory, which must exist before links are
		// made inside it.
		new File(config.fileFor("")).getParentFile().mkdirs();
		for (String name : new String[] { "TagsId", "XmlParser" })
			Files.createSymbolicLink(Path.of(config.fileFor(config.className(name))), Path.of("/dev/full"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			new TagParser(new ParseState("svg"), config).parse();
		} finally {
			System.setOut(out);
		}
		// Splitting on "File error" yields three pieces when it is printed twice with text after
		// the last, one message per linked file.
		assertEquals(3, printed.toString().split("File error").length);
	}

	@Test
	public void withoutErrorChecksCharactersAreNotChecked() throws Exception {
		Class<?> parserClass = generateAndCompile(false);
		parse(parserClass, "<svg width='1'><rect x='1'/></svg>", true);
		// With checks off, misspelled names such as sxg and rxyz are still accepted, so not every
		// character of a name is compared.
		parse(parserClass, "<sxg width='1'><rxyz x='1'/></sxg>", true);
	}

	@Test
	public void trieSharesPrefixesAndFoldsSingleChildren() {
		TrieNode trie = new TrieNode(new ParseState("svg"));
		trie.root = true;
		for (String s : new String[] { "rect", "radialGradient", "g", "glyph", "/svg", "!--" })
			trie.addString(s);
		trie.build();
		trie.compact();
		assertEquals(3, trie.childCount);
		assertFalse(trie.checkFirstChar);
		TrieNode r = trie.findChild('r');
		// chars holds charCount + 1 characters; r keeps only "r" because its children branch at a
		// and e.
		assertEquals("r", String.valueOf(r.chars, 0, r.charCount + 1));
		// The branch with a single path folds into one node holding the rest of the word.
		assertEquals("adialGradient", String.valueOf(r.findChild('a').chars, 0, r.findChild('a').charCount + 1));
		assertTrue(r.findChild('e').finalNode);
		TrieNode g = trie.findChild('g');
		assertTrue(g.finalNode);
		// prefix holds the whole string that the node ends.
		assertEquals("glyph", g.findChild('l').prefix);
		assertTrue(trie.findChild('/').closingTag);
		assertTrue(trie.findChild('!').commentTag);

		// the document trie holds only the root tag: its name folds into the root, whose first letter no state has read
		TrieNode document = new TrieNode(new ParseState(""));
		document.root = true;
		document.addString("svg");
		document.build();
		document.compact();
		// With a single word, compaction folds all of "svg" into the root node itself.
		assertEquals("svg", String.valueOf(document.chars, 0, document.charCount + 1));
		assertTrue(document.finalNode);
		assertTrue(document.checkFirstChar);
	}
}
