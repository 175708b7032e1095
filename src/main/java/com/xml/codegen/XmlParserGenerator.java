package com.xml.codegen;

import com.xml.generator.GeneratorConfig;
import com.xml.generator.TagParser;
import com.xml.generator.TrieNode;
import com.xml.parser.model.AttributeSpec;
import com.xml.parser.model.ParseState;
import com.xml.util.NodeMap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes two source files from the parse-state graph. One is an interface of int state constants.
 * The other is an abstract parser whose parse() is a switch over those constants, with read() and
 * getCurrentPosition() left to subclasses.
 */
public class XmlParserGenerator implements ParserNames {
	/**
	 * One counter numbers every Tag, InsideTag and AttributeTag constant. They all get distinct
	 * values, so each can be a case of the single switch in the generated parse().
	 */
	public int tagCounter;
	public NodeMap visitedNodes;
	public FileWriter tagsIdWriter;
	public FileWriter xmlParserWriter;
	public GeneratorConfig config;

	/**
	 * On an I/O error the message is printed, and any writer not yet opened stays null.
	 */
	public XmlParserGenerator(GeneratorConfig config) {
		this.config = config;
		tagCounter = 0;
		try {
			new File(config.outputDir + File.separatorChar + config.getPackagePath()).mkdirs();
			tagsIdWriter = new FileWriter(config.fileFor(config.className(TAGS_ID)));
			xmlParserWriter = new FileWriter(config.fileFor(config.className(XML_PARSER)));
		} catch (IOException ioe) {
			System.out.println("File error");
			System.out.println(ioe.getMessage());
		}
	}

	public void generateTagsInterface(ParseState parseRootState) {
		try {
			// The writer is closed at the end, so this can run only once per generator.
			FileWriter writer = tagsIdWriter;
			writer.write(config.getHeader());
			writer.write("package " + config.packageName + " ;\n");
			writer.write("public interface " + config.className(TAGS_ID) + "{\n");
			// Each traversal needs a fresh map, because an earlier walk leaves every reachable
			// state marked.
			visitedNodes = new NodeMap();
			writeTagIds(parseRootState, writer);
			writer.write("}");
			writer.flush();
			writer.close();
		} catch (IOException ioe) {
			System.out.println("File error");
			System.out.println(ioe.getMessage());
		}
	}

	private void writeTagIds(ParseState parseState, FileWriter writer) throws IOException {
		// The state is marked before recursing. States reachable along several paths, or along a
		// cycle back to an ancestor, are then written only once.
		visitedNodes.put(parseState, new Object());
		writeTagConstants(parseState.tagNode, writer);
		writeTagConstants(parseState.nameNode, writer);
		if (!parseState.skipStates) {
			writer.write("\tpublic static final int InsideTag" + parseState.capitalizedName() + " = "
					+ (tagCounter++) + " ;\n");
			writer.write("\tpublic static final int AttributeTag" + parseState.capitalizedName() + " = "
					+ (tagCounter++) + " ;\n");
		}
		// childStateCount is the last valid index, or -1 for none. This visits childStates from
		// the last one down to index 0.
		int i = parseState.childStateCount + 1;
		while (--i >= 0) {
			if (visitedNodes.get(parseState.childStates[i]) == null)
				writeTagIds(parseState.childStates[i], writer);
		}
	}

	private void writeTagConstants(TrieNode node, FileWriter writer) throws IOException {
		writer.write("\tpublic static final int Tag" + node.nodeId + " = " + (tagCounter++) + " ;");
		// charCount is the last index, not a size. charCount 2 prints three characters.
		writer.write("\t// " + String.valueOf(node.chars, 0, node.charCount + 1) + "\n");
		int i = node.childCount + 1;
		while (--i >= 0)
			writeTagConstants(node.children[i], writer);
	}

	public void generateXmlParser(ParseState rootState) {
		try {
			FileWriter writer = xmlParserWriter;

			String tab = "\t";
			writer.write(config.getHeader());
			writer.write("package " + config.packageName + " ;\n");

			writer.write("public abstract class " + config.className(XML_PARSER) + " implements "
					+ config.className(TAGS_ID) + ", " + config.className(XML_ELEMENT_IDS) + "," + IS2T_CLASS_A
					+ " {\n");
			writer.write("\n");
			writer.write(tab + "public " + config.className(XML_TAG) + " currentXmlTag;\n");
			writer.write("\n");
			writer.write(tab + "public char[] buffer ;\n");
			writer.write(tab + "public int bufferPtr ;\n");
			writer.write(tab + "private int currentStartTag;\n");
			writer.write(tab + "private boolean[] currentAttributeSet;\n");
			writer.write("\n");
			writer.write(tab + "public int errorCode;" + "\t" + "// 0 = no error\n");
			writer.write(tab + "public String errorString;" + "\t" + "// can be null\n");
			writer.write(tab + "public " + config.className(XML_TAG) + " errorTag;"
					+ "\t// can be null. When errorCode != 0, can points the tag which generate error\n");

			writer.write(tab + "//error codes\n");
			writer.write(tab + "public static final int NO_ERROR=0;\n");
			writer.write(tab + "public static final int DUPLICATE_ATTRIBUTE=1;\n");
			writer.write(tab + "public static final int MISSING_ATTRIBUTE=2;\n");
	
			writer.write("\n");
			writeConstructor(writer, tab);
			writer.write("\n");
			writeDispose(writer, tab);
			writer.write("\n");
			writeParseMethod(writer, tab, rootState);
			writer.write("\n");
			writeParseAttributeValue(writer, tab);
			writer.write("\n");
			writeAddDataInTag(writer, tab);
			writer.write("\n");
			writeInitAttributeSet(writer, tab);
			visitedNodes = new NodeMap();
			writeCreateTagMethods(writer, tab, rootState);
			writer.write("\n");
			visitedNodes = new NodeMap();
			writeCreateAttributeMethods(writer, tab, rootState);
			writer.write("\n");
			writeFinishMethod(writer, tab);
			writer.write("\n");
			writeCheckMandatoryAttributes(writer, tab);
			writer.write("\n");
			writeParseComment(writer, tab);
			writer.write("\n");
			writeAbstractRead(writer, tab);
			writer.write("\n");
			writeAbstractGetCurrentPosition(writer, tab);
			writer.write("\n");
			writeErrorDescription(writer, tab);
			writeReadEntitiesRef(writer, tab);
			writer.write("\n");
			writer.write("}");
			writer.flush();
			writer.close();
		} catch (IOException ioe) {
			System.out.println("File error");
			System.out.println(ioe.getMessage());
		}
	}

	private void writeIfCharEquals(FileWriter writer, String tab, char currentChar) throws IOException {
		if (config.generateErrorChecks) {
			// The char is written as its numeric code, so a value such as '\0' needs no escape in
			// the emitted source.
			writer.write(tab + "if (currentChar == " + (int) currentChar + ")\n");
			writeBreakError(writer, tab + "\t");
		}
	}

	private void writeIfCharNotEquals(FileWriter writer, String tab, char currentChar) throws IOException {
		if (config.generateErrorChecks) {
			// Emitted only when generateErrorChecks is set; otherwise no check is written.
			writer.write(tab + "if (currentChar != '" + currentChar + "')\n");
			tab = tab + "\t";
			writeBreakError(writer, tab);
			// After a successful '<' check, the generated code records the position as the start
			// of the next tag. This recording is only emitted together with the error checks.
			if (currentChar == '<') {
				tab = tab.substring(1);
				writer.write(tab + "else\n");
				tab = tab + "\t";
				writer.write(tab + "currentStartTag= getCurrentPosition();\n");
				tab = tab + "\t";
			}
		}
	}

	private void writeTagStartScanning(FileWriter writer, String tab) throws IOException {
		// Emits the prologue of parse(): skip whitespace and any number of <!-- --> comments
		// before the first tag. A "<!" not followed by "--" fails the parse. The loop exits with
		// currentChar holding the character after '<'.
		writer.write(tab + "while(true) {\n");
		tab = tab + "\t";
		writeSkipWhile(writer, "currentChar", tab);
		writer.write(tab + "if (currentChar != '<')\n");
		writeBreakError(writer, tab + "\t");
		writer.write(tab + "else {\n");
		tab = tab + "\t";
		writer.write(tab + "currentChar = read() ;\n");
		writer.write(tab + "if (currentChar == '!') {\n");
		tab = tab + "\t";
		writer.write(tab + "currentChar = read() ;\n");
		writer.write(tab + "if (currentChar != '-')\n");
		writeBreakError(writer, tab + "\t");
		writer.write(tab + "currentChar = read() ;\n");
		writer.write(tab + "if (currentChar != '-')\n");
		writeBreakError(writer, tab + "\t");
		// parseComment receives the first character after "<!--" and consumes through "-->". The
		// read after it fetches the character that follows the comment.
		writer.write(tab + "currentChar = read() ;\n");
		writer.write(tab + "parseComment(currentChar) ;\n");
		writer.write(tab + "currentChar = read() ;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else\n");
		writer.write(tab + "\t" + "break;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "currentStartTag= getCurrentPosition();\n");
	}

	private void writeBreakError(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "break error;\n");
	}

	private void writeParseMethod(FileWriter writer, String tab, ParseState rootState) throws IOException {
		writer.write(tab + "public boolean parse() {\n");
		tab += "\t";
		// The state stack holds tag-node ids to return to after a closing tag. stackPtr -1 means
		// empty.
		writer.write(tab + "int[] stack = alloca noInit int[" + config.stackSize + "] ;\n");
		writer.write(tab + "int stackPtr = -1 ;\n");
		writer.write(tab + "char currentChar = read() ;\n");
		// Every "break error" in the emitted code jumps past this block to "return false". The
		// only successful exit is the "return true" that follows finish().
		writer.write(tab + "error:{\n");
		tab += "\t";
		writeTagStartScanning(writer, tab);
		writer.write(tab + "int currentState = Tag" + rootState.tagNode.nodeId + " ;\n");
		writer.write(tab + "while (true) {\n");
		tab += "\t";
		writer.write(tab + "switch (currentState) {\n");
		// Each of the three walks marks all states, so the map is reset before each one.
		visitedNodes = new NodeMap();
		writeStateChars(writer, tab, rootState);
		visitedNodes = new NodeMap();
		writeInsideTagCases(writer, tab, rootState);
		visitedNodes = new NodeMap();
		writeAttributeTagCases(writer, tab, rootState);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}// end error\n");
		writer.write(tab + "return false; // parse ends with errors\n");
		tab = tab.substring(1);
		writer.write(tab + "}// end parse\n");
	}

	private void writeStateChars(FileWriter writer, String tab, ParseState parseState) throws IOException {
		visitedNodes.put(parseState, new Object());
		writeTagStateCase(writer, tab, parseState.tagNode);
		writeAttributeStateCase(writer, tab, parseState.nameNode);
		int i = parseState.childStateCount + 1;
		while (--i >= 0) {
			if (visitedNodes.get(parseState.childStates[i]) == null)
				writeStateChars(writer, tab, parseState.childStates[i]);
		}
	}

	private void writeInsideTagCases(FileWriter writer, String tab, ParseState parseState) throws IOException {
		visitedNodes.put(parseState, new Object());
		if (!parseState.skipStates) {
			writer.write(tab + "case InsideTag" + parseState.capitalizedName() + " : {\n");
			tab += "\t";
			// Text content starts empty on every visit. Leading whitespace is skipped before
			// buffering.
			writer.write(tab + "bufferPtr = -1 ;\n");
			writer.write(tab + "currentChar = read() ;\n");
			writeSkipWhile(writer, "currentChar", tab);
			writer.write(tab + "while (currentChar != '<') {\n");
			tab += "\t";
			writer.write(tab + "if(currentChar == '\\u001a') break; // EOF : stop filling the buffer\n");
			// A full buffer fails the parse rather than truncating the text.
			writer.write(tab + "if(bufferPtr + 1 >= buffer.length) break error;\n");
			writer.write(tab + "buffer[++bufferPtr] = readEntitiesRefMethodName(currentChar) ;\n");
			writer.write(tab + "currentChar = read() ;\n");
			tab = tab.substring(1);
			writer.write(tab + "}\n");
			// The '<' that ended the text is where the next tag starts.
			writer.write(tab + "currentStartTag= getCurrentPosition();\n");
			writer.write(tab + "addDataInTag() ;\n");
			// Back to this state's tag trie, which reads the name after '<' for a child element or
			// a closing tag.
			writer.write(tab + "currentState = Tag" + parseState.tagNode.nodeId + ";\n");
			writer.write(tab + "break ;\n");
			tab = tab.substring(1);
			writer.write(tab + "}\n");
		}
		int i = parseState.childStateCount + 1;
		while (--i >= 0) {
			if (visitedNodes.get(parseState.childStates[i]) == null)
				writeInsideTagCases(writer, tab, parseState.childStates[i]);
		}
	}

	private void writeAbstractRead(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "public abstract char read() ;\n");
	}

	private void writeAbstractGetCurrentPosition(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "public abstract int " + " " + "getCurrentPosition() ;\n");
	}

	private String escapeChar(char c) {
		switch (c) {
		case '\n':
			return "\\n";
		case '\t':
			return "\\t";
		default:
			return String.valueOf(c);
		}
	}

	// writes a loop that skips the whitespace characters
	private void writeSkipWhile(FileWriter writer, String test, String tab) throws IOException {
		writer.write(tab + "while (");
		for (int i = -1; ++i < WHITESPACES.length;) {
			if (i != 0)
				writer.write(" || ");
			// The first entry is written without a leading "||".
			writer.write(test + " == '" + WHITESPACES[i] + "'");
		}
		writer.write(") {\n");
		writer.write(tab + "\t" + test + " = read() ;\n");
		writer.write(tab + "}\n");
	}

	private void writeTagStateCase(FileWriter writer, String tab, TrieNode parseNode) throws IOException {
		writer.write(tab + "case Tag" + parseNode.nodeId + " : {" + "\t" + "// " + parseNode.prefix + "\n");
		tab += "\t";
		// A child's chars[0] is matched by the parent's dispatch, so checking starts at index 1
		// unless checkFirstChar is set. Example: charCount 2 without checkFirstChar compares
		// chars[1] and chars[2].
		int i = parseNode.checkFirstChar ? -1 : 0;
		while (i++ < parseNode.charCount) {
			char ch = parseNode.chars[i];
			// The root node's first character was already read by the start scan, since it is the
			// character after '<'. So no read is emitted for it; every other character is read
			// before it is compared.
			if (parseNode.nodeId != 0 || i != 0)
				writer.write(tab + "currentChar = read() ;" + "\t" + "// read " + ch + "\n");
			writeIfCharNotEquals(writer, tab, ch);
		}
		writer.write(tab + "currentChar = read() ;\n");
		// A comment inside an element is skipped, and parsing resumes in the text of the enclosing
		// tag.
		if (parseNode.commentTag) {
			writer.write(tab + "parseComment(currentChar) ;\n");
			writer.write(tab + "currentState = InsideTag" + parseNode.tag.capitalizedName() + " ;\n");
		}
		writer.write(tab);
		i = parseNode.childCount + 1;
		while (--i >= 0) {
			TrieNode child = parseNode.children[i];
			char ch = child.chars[0];
			writer.write("if (currentChar == '" + ch + "') {\n");
			writer.write(tab + "\t" + "currentState = Tag" + child.nodeId + " ;\n");
			writer.write(tab + "}\n");
			if (i >= 1)
				writer.write(tab + "else ");
			else { // last child
				if (config.generateErrorChecks && !parseNode.finalNode) {
					writer.write(tab + "else{//invalid character\n");
					writeBreakError(writer, tab+'\t');
					writer.write(tab + "}\n");
				}
			}
		}
		if (parseNode.finalNode) {
			// With childCount -1 no if/else chain was written. The createTag call then goes
			// straight after the indent written above, without an else block.
			if (parseNode.childCount != -1) {
				writer.write(tab + "else{\n");
				writer.write(tab + "\t");
			}
			writer.write("createTag" + parseNode.capitalizedName() + "() ;\n");
			writer.write(tab + "\t" + "currentState = AttributeTag" + parseNode.capitalizedName() + " ;\n");

			if (parseNode.childCount != -1) {
				writer.write(tab + "}\n");
			}
		} else if (parseNode.closingTag) {
			writeIfCharNotEquals(writer, tab, '>');
			writeFinishCheck(writer, tab);
			// A closing tag pops the entry pushed by its own '>'. The pre-decrement leaves the
			// parent's tag node as the next state. finish() runs first, so closing the root
			// returns true before stackPtr could drop below zero.
			writer.write(tab + "currentState = stack[--stackPtr] ;\n");
			writer.write(tab + "currentChar = read() ;" + "\t" + "// read '<'\n");
			writeSkipWhile(writer, "currentChar", tab);
			writeIfCharNotEquals(writer, tab, '<');
		}
		writer.write(tab + "break ;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		i = parseNode.childCount + 1;
		while (--i >= 0)
			writeTagStateCase(writer, tab, parseNode.children[i]);
	}

	/**
	 * Write state case for an edge of a trie that is a path to final state. This
	 * edge represent an attribute.
	 */

	private void writeAttributeStateCase(FileWriter writer, String tab, TrieNode parseNode) throws IOException {
		writer.write(tab + "case Tag" + parseNode.nodeId + " : {" + "\t" + "// " + parseNode.prefix + "\n");
		tab += "\t";
		// Captured before the remaining name characters are read, so it marks where the attribute
		// starts.
		writer.write(tab + "int start= getCurrentPosition();\n");
		int i = 0;
		while (i++ < parseNode.charCount) {
			char ch = parseNode.chars[i];
			writer.write(tab + "currentChar = read() ;" + "\t" + "// read " + ch + "\n");
			writeIfCharNotEquals(writer, tab, ch);
		}
		// A name-trie node with charCount -1 holds no characters, so the current character is
		// dispatched as it is.
		if (parseNode.charCount != -1)
			writer.write(tab + "currentChar = read();\n");
		i = parseNode.childCount + 1;
		while (--i >= 0) {
			TrieNode child = parseNode.children[i];
			char ch = child.chars[0];
			writer.write(tab + "if (currentChar == '" + ch + "') {\n");
			writer.write(tab + "\t" + "currentState = Tag" + child.nodeId + " ;\n");
			writer.write(tab + "}\n");
			if (i >= 1)
				writer.write(tab + "else ");
			else {// last child
				if (config.generateErrorChecks) {
					writer.write(tab + "else{ // unexpected character\n");
					tab = tab + "\t";
					writeBreakError(writer, tab);
					tab = tab.substring(1);
					writer.write(tab + "}\n");
				}

			}
		}

		if (parseNode.finalNode) {
			// final state of an attribute
			writer.write(tab + "currentChar = parseAttributeValue(currentChar) ;\n");
			writeIfCharEquals(writer, tab, '\0');
			// createAttribute returns false for an attribute already seen on this tag.
			writer.write(tab + "if ( !createAttribute" + parseNode.capitalizedName() + "( start, getCurrentPosition()))\n");
			tab = tab + "\t";
			writer.write(tab + "break error;\n");
			tab = tab.substring(1);
			writer.write(tab + "currentState = AttributeTag" + parseNode.tag.capitalizedName() + " ;\n");
		}

		writer.write(tab + "break ;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		i = parseNode.childCount + 1;
		while (--i >= 0)
			writeAttributeStateCase(writer, tab, parseNode.children[i]);
	}

	private void writeInitAttributeSet(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "private void initCurrentAttributeSet(int nbAttributes) {\n");
		tab = tab + "\t";
		// The array only grows. When it is large enough, only the first nbAttributes entries are
		// cleared; the rest keep their old values.
		writer.write(tab + "if (currentAttributeSet.length < nbAttributes ) { //must grow \n");
		tab = tab + "\t";
		writer.write(tab + "free(currentAttributeSet);\n");
		// As the constructor's own comment says, a new array starts all false, so no clearing loop
		// is needed.
		writer.write(tab + "currentAttributeSet = new boolean[nbAttributes];\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else { //init to false\n");
		tab = tab + "\t";
		writer.write(tab + "for (int i = nbAttributes; --i >=0; ) {\n");
		tab = tab + "\t";
		writer.write(tab + "currentAttributeSet[i] = false;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write("\n");

	}

	private void writeCreateTagMethods(FileWriter writer, String tab, ParseState parseState) throws IOException {
		visitedNodes.put(parseState, new Object());
		if (!parseState.skipStates) {
			writer.write(tab + "public void createTag" + parseState.capitalizedName() + "() {\n");
			tab = tab + "\t";
			writer.write(tab + config.className(XML_TAG) + " tag = new " + config.className(XML_ELEMENT + parseState.capitalizedName()) + "("
					+ XML_ELEMENT_VAR + parseState.capitalizedName() + ",currentStartTag ) ;\n");
			// Top-level tags have no parent to attach to.
			if (!parseState.isTopLevel)
				writer.write(tab + "currentXmlTag.addChild(tag) ;\n");
			writer.write(tab + "currentXmlTag = tag ;\n");
			// Resets the seen-attribute flags for the tag just created, sized to its attribute
			// count.
			writer.write(tab + "initCurrentAttributeSet( " + parseState.getAttributeCount() + ");\n");
			tab = tab.substring(1);
			writer.write(tab + "}\n");
		}
		int i = parseState.childStateCount + 1;
		while (--i >= 0)
			if (visitedNodes.get(parseState.childStates[i]) == null)
				writeCreateTagMethods(writer, tab, parseState.childStates[i]);

	}

	private void writeAddDataInTag(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "public void addDataInTag() {\n");
		tab = tab + "\t";
		// Example: existing data of 3 chars and bufferPtr 4 give dataLength 5. The new 8-char
		// array holds the old chars at 0..2 and the new ones at 3..7. An empty buffer (bufferPtr
		// -1) leaves data unchanged.
		writer.write(tab + "int dataLength = bufferPtr + 1 ;\n");
		writer.write(tab + "if( dataLength > 0 ){\n");
		tab = tab + "\t";
		writer.write(tab + "int index;\n");
		writer.write(tab + "char[] data;\n");
		writer.write(tab + "if( currentXmlTag.data != null ){\n");
		tab = tab + "\t";
		writer.write(tab + "index = currentXmlTag.data.length;\n");
		writer.write(tab + "data = new noInit char[dataLength+index];\n");
		writer.write(tab + "Array.copy(currentXmlTag.data, 0, data, 0, index);\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else{\n");
		tab = tab + "\t";
		writer.write(tab + "index = 0;\n");
		writer.write(tab + "data = new noInit char[dataLength];\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "Array.copy(buffer, 0, data, index, dataLength);\n");
		writer.write(tab + "currentXmlTag.data = data ;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
	}

	private void writeFinishCheck(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "if (finish()) return true;\n");
	}

	private void writeMandatoryCheckCall(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "if( !checkMandatoryAttributes()) break error;\n");
	}

	private void writeAttributeTagCases(FileWriter writer, String tab, ParseState parseState) throws IOException {
		visitedNodes.put(parseState, new Object());
		if (!parseState.skipStates) {
			writer.write(tab + "case AttributeTag" + parseState.capitalizedName() + " : {\n");
			tab = tab + "\t";

			writeSkipWhile(writer, "currentChar", tab);
			if (!parseState.skipStates) {
				writer.write(tab + "if (currentChar == '/') {\n");
				tab = tab + "\t";
				writer.write(tab + "currentChar = read() ;" + "\t" + "// read '>'\n");
				writeIfCharNotEquals(writer, tab, '>');
				writeMandatoryCheckCall(writer, tab);
				writeFinishCheck(writer, tab);
				// A self-closing tag pushed nothing, so the top entry already belongs to the
				// parent. It is read without popping.
				writer.write(tab + "currentState = stack[stackPtr] ;\n");
				writer.write(tab + "currentChar = read() ;\n");
				writeSkipWhile(writer, "currentChar", tab);
				writeIfCharNotEquals(writer, tab, '<');
				tab = tab.substring(1);
				writer.write(tab + "}\n");
				writer.write(tab + "else ");
			} else
				writer.write(tab);
			writer.write("if (currentChar == '>') {\n");
			tab = tab + "\t";
			writeMandatoryCheckCall(writer, tab);
			// The emitted check keeps the push inside the stackSize slots allocated in parse().
			// Deeper nesting fails the parse instead of writing past the array.
			writer.write(tab + "if (stackPtr + 1 >= " + config.stackSize + ") break error;\n");
			// Pushed so that a closing child tag can come back to this element's tag trie.
			writer.write(tab + "stack[++stackPtr] = Tag" + parseState.tagNode.nodeId + " ;\n");
			writer.write(tab + "currentState = InsideTag" + parseState.capitalizedName() + " ;\n");
			tab = tab.substring(1);
			writer.write(tab + "}\n");
			// lastAttributeIndex -1 means the tag declares no attributes, so no branch into the
			// attribute-name trie is written.
			if (parseState.lastAttributeIndex != -1) {
				writer.write(tab + "else {\n");
				tab = tab + "\t";
				int nameNodeId = parseState.nameNode.nodeId;
				writer.write(tab + "currentState = Tag" + nameNodeId + " ;\n");
				tab = tab.substring(1);
				writer.write(tab + "}\n");
			}

			writer.write(tab + "break ;\n");
			tab = tab.substring(1);
			writer.write(tab + "}\n");
		}
		int i = parseState.childStateCount + 1;
		while (--i >= 0) {
			if (visitedNodes.get(parseState.childStates[i]) == null)
				writeAttributeTagCases(writer, tab, parseState.childStates[i]);
		}
	}

	private void writeParseAttributeValue(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "private char parseAttributeValue(char currentChar) {\n");
		tab = tab + "\t";

		writer.write(tab + "bufferPtr = -1 ;\n");
		writer.write(tab + "// read until '='\n");
		writeSkipWhile(writer, "currentChar", tab);
		// The character after the whitespace is consumed as '=' without being compared.
		writer.write(tab + "currentChar = read() ;\n");
		writer.write(tab + "// read until '\"' or '\\''\n");
		writeSkipWhile(writer, "currentChar", tab);

		writer.write(tab + "char limitChar = currentChar;\n");
		// Only single- or double-quoted values are accepted. The opening quote is also the one
		// that must close the value.
		writer.write(tab + "if( limitChar!='\"' && limitChar!='\\'' )\n");
		writer.write(tab + "\treturn (char)0;\n");// something wrong with the
													// attribute-value

		writer.write(tab + "currentChar = read() ;\n");

		writer.write(tab + "while (currentChar != limitChar) {\n");
		tab = tab + "\t";

		writer.write(tab + "char c = currentChar;\n\n");

		writer.write(tab + "if(c == '\\u001a') break; //EOF break\n");
		// hereafter the five base-defined references in XML are the only ones parsed
		writer.write(tab + "if(c == '&'){//entity references in XML, hereafter the five base-defined references in XML are the only ones parsed\n");
		tab = tab + "\t";
		writer.write(tab + "char secondChar = read();\n");
		// After '&' and the distinguishing letter, the rest of each reference is consumed by a
		// fixed number of unchecked reads. "uot;" takes four reads, "os;" three, and "p;" and "t;"
		// two each.
		writer.write(tab + "if(secondChar == 'q'){//&quot;\n");
		tab = tab + "\t";
		writer.write(tab + "c = '\"';\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else if(secondChar == 'a'){\n");
		tab = tab + "\t";
		writer.write(tab + "char thirdChar = read();\n");
		writer.write(tab + "if(thirdChar == 'p'){//&apos;\n");
		tab = tab + "\t";
		writer.write(tab + "c = '\\'';\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else{//&amp;\n");
		tab = tab + "\t";
		writer.write(tab + "c = '&';\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else if(secondChar == 'l'){//&lt;\n");
		tab = tab + "\t";
		writer.write(tab + "c = '<';\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else if(secondChar == 'g'){//&gt;\n");
		tab = tab + "\t";
		writer.write(tab + "c = '>';\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else if(secondChar == '#'){//&#...;\n");
		tab = tab + "\t";
		// Numeric references are handed to READ_UNICODE with this parser as argument.
		writer.write(tab + "c = " + IS2T_CLASS_B + "." + READ_UNICODE + "(this);\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		// A newline inside an attribute value is stored as a space.
		writer.write(tab + "else if(c == '\\n'){\n");
		tab = tab + "\t";
		writer.write(tab + "c = ' ';\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		
		writer.write(tab + "if(bufferPtr + 1 >= buffer.length)\n");
		writer.write(tab + "\treturn (char)0;\n");
		writer.write(tab + "buffer[++bufferPtr] = c ;\n");
		writer.write(tab + "currentChar = read() ;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");

		// Consumes the character after the closing quote and returns it.
		writer.write(tab + "return read() ;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
	}

	private void writeReadEntitiesRef(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "private char readEntitiesRefMethodName(char c) {\n");
		tab = tab + "\t";

		// Text content decodes the same named references as attribute values, but neither &#...;
		// nor newlines.
		writer.write(tab + "if(c == '&'){// hereafter the five base-defined references in XML are the only ones parsed\n");
		tab = tab + "\t";
		writer.write(tab + "char secondChar = read();\n");
		writer.write(tab + "if(secondChar == 'q'){//&quot;\n");
		tab = tab + "\t";
		writer.write(tab + "c = '\"';\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else if(secondChar == 'a'){\n");
		tab = tab + "\t";
		writer.write(tab + "char thirdChar = read();\n");
		writer.write(tab + "if(thirdChar == 'p'){//&apos;\n");
		tab = tab + "\t";
		writer.write(tab + "c = '\\'';\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else{//&amp;\n");
		tab = tab + "\t";
		writer.write(tab + "c = '&';\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else if(secondChar == 'l'){//&lt;\n");
		tab = tab + "\t";
		writer.write(tab + "c = '<';\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "else if(secondChar == 'g'){//&gt;\n");
		tab = tab + "\t";
		writer.write(tab + "c = '>';\n");
		writer.write(tab + "read();\n");
		writer.write(tab + "read();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "return c;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
	}

	private void writeCreateAttributeMethods(FileWriter writer, String tab, ParseState parseState) throws IOException {
		visitedNodes.put(parseState, new Object());
		writeCreateAttributeMethod(writer, tab, parseState.nameNode);
		int i = parseState.childStateCount + 1;
		while (--i >= 0) {
			if (visitedNodes.get(parseState.childStates[i]) == null)
				writeCreateAttributeMethods(writer, tab, parseState.childStates[i]);
		}
	}

	private void writeCreateAttributeMethod(FileWriter writer, String tab, TrieNode parseNode) throws IOException {
		if (parseNode.finalNode) {
			writer.write(tab + "public boolean createAttribute" + parseNode.capitalizedName()
					+ "( int startPosition, int stopPosition) {\n");
			tab = tab + "\t";
			AttributeSpec[] attributes = parseNode.tag.attributes;
			int index = -1;
			// Scans attributes from lastAttributeIndex down to 0; with several equal names, the
			// lowest index wins. A match is required: with none, index stays -1 and
			// attributes[index] below throws.
			int i = parseNode.tag.lastAttributeIndex + 1;
			while (--i >= 0) {
				if (attributes[i].name.equals(parseNode.prefix)) {
					index = i;
				}
			}
			writer.write(tab + "//check only one time the same attribute on a tag\n");
			writer.write(tab + "if ( currentAttributeSet[ " + index + "]){\n");
			tab = tab + "\t";
	
			writer.write(tab + "errorCode= DUPLICATE_ATTRIBUTE;\n");
			writer.write(tab + "errorTag = currentXmlTag;\n");
			writer.write(tab + "errorString =  \"" + attributes[index].name + "\";\n");
			writer.write(tab + "return false;\n");
			tab = tab.substring(1);
			writer.write(tab + "}\n");
			writer.write(tab + "else\n");
			tab = tab + "\t";
			// Marks the attribute as seen, both for the duplicate check above and for
			// checkMandatoryAttributes.
			writer.write(tab + "currentAttributeSet[ " + index + "]=true;\n\n");
			
			tab = tab.substring(1);
			String tagNameCapUp = parseNode.tag.capitalizedName();
			writer.write(tab + config.className(XML_ELEMENT + tagNameCapUp) + " tag = (" + config.className(XML_ELEMENT + tagNameCapUp)
					+ ") currentXmlTag ;\n");
			writer.write(tab + "int dataLength = bufferPtr + 1 ;\n");
			writer.write(tab + "char[] data = new noInit char[dataLength] ;\n");
			writer.write(tab + "Array.copy(buffer, 0, data, 0, dataLength) ;\n");
			// The value, start and stop fields share the name returned by escapeKeyword as their
			// stem, with Start and Stop appended.
			String field = "tag." + TagParser.escapeKeyword(parseNode.prefix);
			writer.write(tab + field + " = data ;\n");
			writer.write(tab + field + "Start = startPosition;\n");
			writer.write(tab + field + "Stop = stopPosition;\n");
			writer.write(tab + "return true;\n");
			tab = tab.substring(1);
			writer.write(tab + "}\n");
		}
		int i = parseNode.childCount + 1;
		while (--i >= 0)
			writeCreateAttributeMethod(writer, tab, parseNode.children[i]);
	}

	private void writeConstructor(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "public " + config.className(XML_PARSER) + "() {\n");
		tab = tab + "\t";
		writer.write(tab + "buffer = new noInit char[" + config.bufferSize + "];\n");
		writer.write(tab + "bufferPtr = -1;\n");
		writer.write(tab + "currentStartTag = -1;\n");
		// Starts with room for five attributes. initCurrentAttributeSet grows the array when a tag
		// declares more.
		writer.write(tab + "currentAttributeSet= new boolean[5];\t//default value to false\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
	}

	private void writeDispose(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "public void dispose() {\n");
		tab = tab + "\t";
		writeDeleteIfNotNull(writer, tab, "buffer");
		writeDeleteIfNotNull(writer, tab, "errorString");
		writeDeleteIfNotNull(writer, tab, "currentAttributeSet");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
	}

	private void writeDeleteIfNotNull(FileWriter writer, String tab, String fieldName) throws IOException {
		writer.write(tab + "if(" + fieldName + "!=null) {\n");
		tab = tab + "\t";
		writer.write(tab + "delete(" + fieldName + ");\n");
		writer.write(tab + fieldName + " = null;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
	}

	private void writeFinishMethod(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "public boolean finish() {\n");
		tab = tab + "\t";
		// Closing a tag stamps its stop position. A tag with no father is the root, so returning
		// true means the document is complete.
		writer.write(tab + "currentXmlTag.stopPosition= getCurrentPosition();\n");
		writer.write(tab + "if (currentXmlTag.father == null) {\n");
		writer.write(tab + "\t" + "return " + true + " ;\n");
		writer.write(tab + "}\n");
		writer.write(tab + "else {\n");
		writer.write(tab + "\t" + "currentXmlTag = currentXmlTag.father ;\n");
		writer.write(tab + "\t" + "return " + false + " ;\n");
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
	}
	
	private void writeCheckMandatoryAttributes(FileWriter writer, String tab) throws IOException{
		writer.write(tab + "public boolean checkMandatoryAttributes() {\n");
		tab = tab + "\t";
		writer.write(tab + "boolean[] b = currentXmlTag.getOptionalAttributes();\n");
		writer.write(tab + "for (int i = b.length; --i >=0;) {\n");
		tab = tab + "\t";
		// b[i] true marks an optional attribute. A mandatory one not set in currentAttributeSet
		// fails with MISSING_ATTRIBUTE.
		writer.write(tab + "if ( ! b[i] && currentAttributeSet[i] == false) {\n");
		tab = tab + "\t";
		writer.write(tab + "errorCode= MISSING_ATTRIBUTE;\n");
		writer.write(tab + "errorTag= currentXmlTag;\n");
		writer.write(tab + "errorString= currentXmlTag.getAttributeNameAt(i);\n");
		// b is deleted on both exit paths.
		writer.write(tab + "delete b;\n");
		writer.write(tab + "return false;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "delete b;\n");
		writer.write(tab + "return true;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
	}

	private void writeParseComment(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "public void parseComment(char ch1) {\n");
		tab = tab + "\t";
		writer.write(tab + "char ch2 = read() ;\n");
		writer.write(tab + "char ch3 = read() ;\n");
		writer.write(tab + "while (ch1 != '-' || ch2 != '-' || ch3 != '>') {\n");
		tab = tab + "\t";
		writer.write(tab + "if(ch1 == '\\u001a') break;// EOF break\n");
		writer.write(tab + "ch1 = ch2 ;\n");
		writer.write(tab + "ch2 = ch3 ;\n");
		writer.write(tab + "ch3 = read() ;\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
	}

	// writes the string as a chain of single-character appends on "sb"
	private void writeStringBuilderAppend(FileWriter writer, String tab, String s) throws IOException {
		char[] c = s.toCharArray();
		// Requires a non-empty string with no quote or backslash, because each char is written
		// unescaped inside a char literal. An empty string would index c[-1]. Example: "a[" emits
		// sb.append('a').append('[');.
		int length = c.length - 1;
		writer.write(tab + "sb.");
		for (int i = 0; i < length; i++)
			writer.write("append('" + c[i] + "').");
		writer.write("append('" + c[length] + "');\n");
	}

	private void writeErrorDescription(FileWriter writer, String tab) throws IOException {
		writer.write(tab + "public String getErrorDescription() {\n");
		tab = tab + "\t";
		writer.write(tab + "StringBuilder sb= new StringBuilder();\n");
		writer.write(tab + "switch (errorCode) {\n");
		writer.write(tab + "case DUPLICATE_ATTRIBUTE: {\n");
		tab = tab + "\t";
		writeStringBuilderAppend(writer, tab, "duplicate attribute [");
		writer.write(tab + "sb.append(errorString);\n");
		writer.write(tab + "sb.append(']');\n");
		// Each case returns, so there is no fall-through. Any other errorCode, including NO_ERROR,
		// yields null.
		writer.write(tab + "return sb.toStringAndFree();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "case MISSING_ATTRIBUTE: {\n");
		tab = tab + "\t";
		writeStringBuilderAppend(writer, tab, "missing attribute [");
		writer.write(tab + "sb.append(errorString);\n");
		writer.write(tab + "sb.append(']');\n");
		writer.write(tab + "return sb.toStringAndFree();\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
		writer.write(tab + "default : return null;\n");
		writer.write(tab + "}\n");
		tab = tab.substring(1);
		writer.write(tab + "}\n");
	}
}
