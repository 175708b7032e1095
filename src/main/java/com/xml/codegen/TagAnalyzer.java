/*
 * Writes Java source for the element classes of a generated XML parser, one file per class.
 * prepare must run first, because it writes the base tag class and opens the ids file that
 * firstPass fills and closes. Both passes walk the tag states depth first from the root. Each
 * state is marked in the shared ParseState.visited map before its children are scanned, so a state
 * reached twice, or listed as its own child, is handled once. IO errors are printed and swallowed,
 * never rethrown.
 */
package com.xml.codegen;

import com.xml.generator.GeneratorConfig;
import com.xml.generator.TagParser;
import com.xml.parser.model.AttributeSpec;
import com.xml.parser.model.ParseState;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the element classes that XmlParser uses: XmlElementIds, XmlTag and one XmlElement class per tag state.
 */
public class TagAnalyzer implements ParserNames {
	public GeneratorConfig config;
	/**
	 * Next element id. prepare resets it to zero, and firstPass hands ids out in the order it
	 * reaches states, so the root gets 0.
	 */
	public int elementCounter;
	/**
	 * Opened by prepare and left open for firstPass, which writes the closing brace and closes it.
	 */
	public FileWriter elementIdsWriter;

	public TagAnalyzer(GeneratorConfig config) {
		this.config = config;
	}

	// writes XmlTag and starts XmlElementIds
	public void prepare() {
		elementCounter = 0;
		try {
			FileWriter writer = new FileWriter(config.fileFor(config.className(XML_TAG)));
			writeXmlTag(writer);
			writer.flush();
			writer.close();
			elementIdsWriter = new FileWriter(config.fileFor(config.className(XML_ELEMENT_IDS)));
			elementIdsWriter.write(config.getHeader());
			elementIdsWriter.write("package " + config.packageName + " ;\n");
			elementIdsWriter.write("public interface " + config.className(XML_ELEMENT_IDS) + " {\n");
		} catch (IOException ioe) {
			System.out.println("File error");
			System.out.println(ioe.getMessage());
		}
	}

	// one element id per tag state, then ends XmlElementIds
	public void firstPass(ParseState rootState) {
		try {
			writeElementIds(rootState);
			elementIdsWriter.write("}");
			elementIdsWriter.flush();
			elementIdsWriter.close();
		} catch (IOException ioe) {
			System.out.println("File error");
			System.out.println(ioe.getMessage());
		}
	}

	private void writeElementIds(ParseState parseState) throws IOException {
		ParseState.visited.put(parseState, new Object());
		elementIdsWriter.write("\tpublic static final int " + XML_ELEMENT_VAR + parseState.capitalizedName() + " = "
				+ (elementCounter++) + " ;\n");
		// Visits indexes childStateCount down to 0, so children are scanned last to first; with
		// childStateCount 1 it tries index 1, then 0.
		int i = parseState.childStateCount + 1;
		while (--i >= 0) {
			if (ParseState.visited.get(parseState.childStates[i]) == null)
				writeElementIds(parseState.childStates[i]);
		}
	}

	// one element class per tag state
	public void secondPass(ParseState parseState) {
		// Uses the same visited map that firstPass filled. A child already marked there is not
		// written, so the children get classes only if that map is cleared between the passes.
		ParseState.visited.put(parseState, new Object());
		try {
			FileWriter writer = new FileWriter(config.fileFor(config.className(XML_ELEMENT + parseState.capitalizedName())));
			writeElement(writer, parseState);
			writer.flush();
			writer.close();
		} catch (IOException ioe) {
			System.out.println("File error");
			System.out.println(ioe.getMessage());
		}
		int i = parseState.childStateCount + 1;
		while (--i >= 0) {
			if (ParseState.visited.get(parseState.childStates[i]) == null)
				secondPass(parseState.childStates[i]);
		}
	}

	private void writeXmlTag(FileWriter writer) throws IOException {
		String tab = "\t";
		String xmlTag = config.className(XML_TAG);
		writer.write(config.getHeader());
		writer.write("package " + config.packageName + " ;\n");
		writer.write("public class " + xmlTag + " {\n");
		// The generated class holds an element id, start and stop positions, a char array, and
		// links to its parent, first and last child and next sibling.
		writer.write(tab + "public int " + ID + " ;\n");
		writer.write(tab + "public int " + START_POSITION + " ;\n");
		writer.write(tab + "public int " + STOP_POSITION + " ;\n");
		writer.write(tab + "public char[] " + DATA_3 + " ;\n");
		writer.write(tab + "public " + xmlTag + " " + FATHER + " ;\n");
		writer.write(tab + "public " + xmlTag + " " + FIRST_CHILD + " ;\n");
		writer.write(tab + "public " + xmlTag + " " + LAST_CHILD + " ;\n");
		writer.write(tab + "public " + xmlTag + " " + NEXT_BROTHER + " ;\n");
		writer.write("\n");
		writer.write(tab + "public " + xmlTag + "(int " + ID + ", int " + START_POSITION + ") {\n");
		writer.write(tab + "\tthis." + ID + " = " + ID + " ;\n");
		writer.write(tab + "\tthis." + START_POSITION + " = " + START_POSITION + " ;\n");
		writer.write(tab + "}\n");
		writer.write("\n");
		// The generated add method sets the child's parent and links it after the last child
		// through the sibling field. This keeps insertion order without walking the list.
		writer.write(tab + "public void " + ADD_CHILD + "(" + xmlTag + " " + TAG_4 + ") {\n");
		writer.write(tab + "\t" + TAG_4 + "." + FATHER + " = this ;\n");
		writer.write(tab + "\tif (" + LAST_CHILD + " == null)\n");
		writer.write(tab + "\t\t" + FIRST_CHILD + " = " + TAG_4 + " ;\n");
		writer.write(tab + "\telse\n");
		writer.write(tab + "\t\t" + LAST_CHILD + "." + NEXT_BROTHER + " = " + TAG_4 + " ;\n");
		writer.write(tab + "\t" + LAST_CHILD + " = " + TAG_4 + " ;\n");
		writer.write(tab + "}\n");
		writer.write("\n");
		writer.write(tab + "// for each attribute, in index order: true when it may be left out\n");
		// The base versions report no attributes; each element class overrides both.
		writer.write(tab + "public boolean[] " + GET_OPTIONAL_ATTRIBUTES + "() {\n");
		writer.write(tab + "\treturn new boolean[0] ;\n");
		writer.write(tab + "}\n");
		writer.write("\n");
		writer.write(tab + "public String " + GET_ATTRIBUTE_NAME_AT + "(int " + INDEX + ") {\n");
		writer.write(tab + "\treturn null ;\n");
		writer.write(tab + "}\n");
		writer.write("}");
	}

	private void writeElement(FileWriter writer, ParseState parseState) throws IOException {
		String tab = "\t";
		String element = config.className(XML_ELEMENT + parseState.capitalizedName());
		AttributeSpec[] attributes = parseState.attributes;
		writer.write(config.getHeader());
		writer.write("package " + config.packageName + " ;\n");
		writer.write("public class " + element + " extends " + config.className(XML_TAG) + " {\n");
		// lastAttributeIndex is inclusive. Each attribute gets a char array field under its
		// keyword-escaped name, plus Start and Stop ints.
		for (int i = 0; i <= parseState.lastAttributeIndex; i++) {
			String field = TagParser.escapeKeyword(attributes[i].name);
			writer.write(tab + "public char[] " + field + " ;\n");
			writer.write(tab + "public int " + field + "Start ;\n");
			writer.write(tab + "public int " + field + "Stop ;\n");
		}
		writer.write("\n");
		writer.write(tab + "public " + element + "(int " + ID + ", int " + START_POSITION + ") {\n");
		writer.write(tab + "\tsuper(" + ID + ", " + START_POSITION + ") ;\n");
		writer.write(tab + "}\n");
		writer.write("\n");
		writer.write(tab + "public boolean[] " + GET_OPTIONAL_ATTRIBUTES + "() {\n");
		writer.write(tab + "\treturn new boolean[] {");
		for (int i = 0; i <= parseState.lastAttributeIndex; i++)
			writer.write((i == 0 ? " " : ", ") + attributes[i].optional);
		writer.write(" } ;\n");
		writer.write(tab + "}\n");
		writer.write("\n");
		writer.write(tab + "public String " + GET_ATTRIBUTE_NAME_AT + "(int " + INDEX + ") {\n");
		writer.write(tab + "\tswitch (" + INDEX + ") {\n");
		for (int i = 0; i <= parseState.lastAttributeIndex; i++)
			writer.write(tab + "\tcase " + i + " : return \"" + attributes[i].name + "\" ;\n");
		writer.write(tab + "\tdefault : return null ;\n");
		writer.write(tab + "\t}\n");
		writer.write(tab + "}\n");
		writer.write("}");
	}
}
