/*
 * Builds grammars by hand from the node classes, generates parsers from them and checks the
 * generated text. It also compiles each parser beside a small scanner superclass and checks how it
 * behaves on token lists. Option lines given to parseOptionLines before generate() set aliases,
 * the superclass, the public methods and the shape of the output. Grammar faults show up as
 * printed messages plus the FAILURE text, not as exceptions.
 */
package com.garvilix.codegen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import support.Sources;

public class ParserGeneratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * What generate() returns in place of source when the grammar cannot be turned into a parser;
	 * unknownRuleEndsGeneration and grammarErrorsArePrintedNotThrown compare against it.
	 */
	static final String FAILURE = "//generation failure...check and correct the grammar (error messages in System.out)";

	// superclass of the generated parsers, its own scanner: tokens are labels, "Number:5" carries a value
	static final String BASE = "public class Base {\n"
			+ "	public Base scanner = this; public int tokenType = -1; public String[] tokens; int position = -1; public int last;\n"
			+ "	public int getTokenType() {\n"
			+ "		String[] token = tokens[++position].split(\":\");\n"
			+ "		if (token[0].equals(\"Number\")) last = Integer.parseInt(token[1]);\n"
			+ "		try { return TerminalSymbols.class.getField(token[0]).getInt(null); }\n"
			+ "		catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }\n"
			+ "	}\n"
			+ "}\n";

	static Term terminal(String text, int mode) {
		TerminalLiteral t = new TerminalLiteral();
		t.text = text;
		t.mode = mode;
		return t;
	}

	static Term nonTerminal(String name, String arguments, int mode) {
		NonTerminal t = new NonTerminal();
		t.name = name;
		t.arguments = arguments;
		t.mode = mode;
		return t;
	}

	static Term code(String code) {
		CodeAction t = new CodeAction();
		t.code = code;
		return t;
	}

	/**
	 * A group is a SeparatedTerm whose separator alternative holds the grouped terms; with mode
	 * Multi or MultiOrNull it is the [ ... ]+ or [ ... ]* of the grammar comments.
	 */
	static Term group(int mode, Term... terms) {
		SeparatedTerm t = new SeparatedTerm();
		t.separator = alternative(terms);
		t.mode = mode;
		return t;
	}

	static Alternative alternative(Term... terms) {
		Alternative a = new Alternative();
		a.terms = terms;
		return a;
	}

	static Alternative empty(Term... terms) {
		Alternative a = new EmptyAlternative();
		a.terms = terms;
		return a;
	}

	static com.garvilix.codegen.Rule rule(String type, String name, String params, Alternative... alternatives) {
		Expansion expansion = new Expansion();
		expansion.alternatives = alternatives;
		return new com.garvilix.codegen.Rule(type, 0, name, params, expansion);
	}

	/*
	 * Integer start = 'Begin'* list 'EOF' #return list;# ;
	 * Integer list = '(' sum(10) #int s = sum;# [ ',' sum(1) ]* ')' #for (Integer v : sum_array) s += v; return s;# ;
	 * Integer sum(int scale) = term+ #int s = 0; for (Integer t : term_array) s += t; return s * scale;# ;
	 * Integer term = list #return list;# | 'Number' #int v = scanner.last;# sign #return sign * v;# ;
	 * int sign = '-' #return -1;# | empty #return 1;# ;
	 */
	static ParserGenerator sums() {
		return new ParserGenerator(new com.garvilix.codegen.Rule[] {
			rule("Integer", "start", null, alternative(terminal("Begin", Term.MultiOrNull), nonTerminal("list", null, 0),
					terminal("EOF", 0), code("return list;"))),
			rule("Integer", "list", null, alternative(terminal("(", 0), nonTerminal("sum", "10", 0), code("int s = sum;"),
					group(Term.MultiOrNull, terminal(",", 0), nonTerminal("sum", "1", 0)), terminal(")", 0),
					code("for (Integer v : sum_array) s += v; return s;"))),
			rule("Integer", "sum", "int scale", alternative(nonTerminal("term", null, Term.Multi),
					code("int s = 0; for (Integer t : term_array) s += t; return s * scale;"))),
			rule("Integer", "term", null, alternative(nonTerminal("list", null, 0), code("return list;")),
					alternative(terminal("Number", 0), code("int v = scanner.last;"), nonTerminal("sign", null, 0), code("return sign * v;"))),
			rule("int", "sign", null, alternative(terminal("-", 0), code("return -1;")), empty(code("return 1;"))) });
	}

	/**
	 * Sources go in as file name and text pairs: the generated parser, then Base, then any pairs
	 * in more; each call compiles into a fresh temporary folder.
	 */
	ClassLoader compile(String source, String... more) throws Exception {
		String[] sources = new String[4 + more.length];
		sources[0] = "GeneratedParser.java";
		sources[1] = source;
		sources[2] = "Base.java";
		sources[3] = BASE;
		System.arraycopy(more, 0, sources, 4, more.length);
		return Sources.compile(folder.newFolder(), sources);
	}

	/**
	 * Each call builds a new parser whose BASE scanner reads the next token on each getTokenType
	 * call; the cause of an InvocationTargetException is rethrown so a ParseException reaches the
	 * caller unwrapped.
	 */
	static Object run(Class<?> parserClass, String method, String tokens) throws Exception {
		Object parser = parserClass.getDeclaredConstructor().newInstance();
		parserClass.getField("tokens").set(parser, tokens.split(" "));
		try {
			return parserClass.getMethod(method).invoke(parser);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/**
	 * Passes only when the generated ParseException is thrown; its errors field holds the names of
	 * the terms the parser required, such as { "EOF" } when EOF was expected.
	 */
	static String[] parseErrors(Class<?> parserClass, String method, String tokens) throws Exception {
		try {
			run(parserClass, method, tokens);
		} catch (RuntimeException e) {
			assertEquals("ParseException", e.getClass().getName());
			Field errors = e.getClass().getField("errors");
			errors.setAccessible(true);
			return (String[]) errors.get(e);
		}
		throw new AssertionError("no ParseException on " + tokens);
	}

	/**
	 * Swaps System.out for a buffer while r runs and restores it in the finally block even when r
	 * throws, so later output is not lost.
	 */
	static String printed(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void generatedParserComputesWhatItsActionsSay() throws Exception {
		ParserGenerator g = sums();
		g.loadDefaultAliases();
		// API start makes start public, which getMethod in run needs, while the other rules stay
		// private; superclass Base gives the parser BASE's scanner.
		g.parseOptionLines("superclass Base\rAPI start".toCharArray());
		// Traced on the first token list: sum(10) takes the terms 1 and 2, whose sign '-' makes it
		// -2, so (1 - 2) * 10 = -10; each ',' sum(1) then adds 3 and, through the nested list's 4
		// * 10, 40, so list returns 33.
		Class<?> parserClass = compile(g.generate()).loadClass("GeneratedParser");

		// (1 2- , 3 , (4)) : (1 - 2) * 10 + 3 + 4 * 10
		assertEquals(33, run(parserClass, "start", "Begin Begin LeftParenthesis Number:1 Number:2 Minus Coma Number:3 "
				+ "Coma LeftParenthesis Number:4 RightParenthesis RightParenthesis EOF"));
		// After ',' the group requires sum and finds ')', so the exception names the missing sum.
		assertArrayEquals(new String[] { "sum" }, parseErrors(parserClass, "start", "LeftParenthesis Number:1 Coma RightParenthesis EOF"));
		assertArrayEquals(new String[] { "EOF" }, parseErrors(parserClass, "start", "LeftParenthesis Number:1 RightParenthesis Minus"));
	}

	@Test
	public void repeatedGroupsFillTheArrayOfTheirRule() throws Exception {
		// String pairs = [ 'Name' '=' value ]+ 'EOF' #return String.join(",", value_array);# ; String value = 'Number'+ #...# ;
		ParserGenerator g = new ParserGenerator(new com.garvilix.codegen.Rule[] {
			rule("String", "pairs", null, alternative(group(Term.Multi, terminal("Name", 0), terminal("=", 0), nonTerminal("value", null, 0)),
					terminal("EOF", 0), code("return String.join(\",\", value_array);"))),
			rule("String", "value", null, alternative(terminal("Number", Term.Multi), code("return \"v\" + scanner.last;"))) });
		// alias = Is makes the '=' terminal the label Is, the name the token list uses.
		g.parseOptionLines("superclass Base\ralias = Is\rAPI pairs".toCharArray());
		Class<?> parserClass = compile(g.generate()).loadClass("GeneratedParser");

		// value returns "v" plus scanner.last, the last Number read, so Number:2 Number:3 gives
		// v3; both values land in value_array, which the group fills across its repetitions.
		assertEquals("v3,v5", run(parserClass, "pairs", "Name Is Number:2 Number:3 Name Is Number:5 EOF"));
		// The group is the alternative's first term, so on EOF its entry test fails, none of the
		// alternative runs and the call yields null.
		assertNull(run(parserClass, "pairs", "EOF"));
		// Once Name matched, '=' and value are required, so EOF where value belongs raises the
		// error naming value.
		assertArrayEquals(new String[] { "value" }, parseErrors(parserClass, "pairs", "Name Is EOF"));
	}

	@Test
	public void nullability() {
		// x = 'a'* ; y = 'a'+ ; z = x #c# ; w = [ x ] ; v = y | empty #c# ; u = x y ; l = l x ;
		ParserGenerator g = new ParserGenerator(new com.garvilix.codegen.Rule[] {
			rule("X", "x", null, alternative(terminal("a", Term.MultiOrNull))),
			rule("X", "y", null, alternative(terminal("a", Term.Multi))),
			rule("X", "z", null, alternative(nonTerminal("x", null, 0), code("c();"))),
			rule("X", "w", null, alternative(group(0, nonTerminal("x", null, 0)))),
			rule("X", "v", null, alternative(nonTerminal("y", null, 0)), empty(code("c();"))),
			rule("X", "u", null, alternative(nonTerminal("x", null, 0), nonTerminal("y", null, 0))),
			rule("X", "l", null, alternative(nonTerminal("l", null, 0), nonTerminal("x", null, 0))) });
		// generate() runs first, since the loop reads each rule's symbols after it.
		g.generate();
		String nullable = "";
		for (com.garvilix.codegen.Rule r : g.rules)
			nullable += r.isNullable(r.symbols) ? r.ruleName : "";
		// w is nullable through the nullable x inside its group, v through its empty alternative,
		// and l even though it starts with itself; y needs an 'a', and u needs y.
		assertEquals("xzwvl", nullable);
	}

	@Test
	public void unknownRuleEndsGeneration() {
		ParserGenerator g = new ParserGenerator(new com.garvilix.codegen.Rule[] {
			rule("X", "x", null, alternative(terminal("a", 0), nonTerminal("missing", null, 0))) });
		String[] source = new String[1];
		// The missing rule is reported in the printed output, and generate() returns FAILURE
		// rather than throwing.
		assertTrue(printed(() -> source[0] = g.generate()).contains("Unknown rule : missing"));
		assertEquals(FAILURE, source[0]);
	}

	@Test
	public void bootstrapGrammarCompilesBesideTheClassesItsActionsName() throws Exception {
		// A rule with nothing after '=', as in A a = ;, is rejected with production named as the
		// required term.
		ParserGenerator g = ParserGenerator.createBootstrapGrammar();
		g.loadDefaultAliases();
		// The extra sources supply the classes that the bootstrap grammar's actions construct,
		// each printing itself in grammar notation; Scanned redeclares scanner with its own type
		// so getIdentifier and getCode can be reached through scanner.
		g.parseOptionLines("superclass Scanned\rAPI grammar".toCharArray());
		// the scanner's tokens carry their text after ':', '_' standing for a space
		Class<?> parserClass = compile(g.generate(), "Grammar.java", "class Scanned extends Base { Scanned scanner = this;\n"
				+ "	String getIdentifier() { return tokens[position].split(\":\")[1]; } String getCode() { return getIdentifier().replace('_', ' '); } }\n"
				+ "class Grammar { Rule[] rules; Grammar(Rule[] rules) { this.rules = rules; } public String toString() { return java.util.Arrays.toString(rules); } }\n"
				+ "class Rule { String s; Rule(String type, String name, Production production) { s = type + ' ' + name + \" = \" + production; } public String toString() { return s; } }\n"
				+ "class Production { String s; Production(Alternative first, Alternative[] others) { s = \"\" + first; for (Alternative a : others) s += \" | \" + a; } public String toString() { return s; } }\n"
				+ "class Alternative { String s; Alternative(Term[] terms) { s = java.util.Arrays.stream(terms).map(String::valueOf).collect(java.util.stream.Collectors.joining(\" \")); } public String toString() { return s; } }\n"
				+ "class Term { static final int NoRepeat = 0, MultiOrNull = 2, Multi = 3; int mode; String s; public String toString() { return s + (mode == Multi ? \"+\" : mode == MultiOrNull ? \"*\" : \"\"); } }\n"
				+ "class ComposedTerm extends Term { ComposedTerm(Alternative a) { s = \"(\" + a + ')'; } }\n"
				+ "class Terminal extends Term { Terminal(String name) { s = '<' + name + '>'; } }\n"
				+ "class Code extends Term { Code(String code) { s = '#' + code + '#'; } }\n"
				+ "class NotATerminal extends Term { NotATerminal(String name) { s = name; } }\n").loadClass("GeneratedParser");

		// Expr expr = term ( <Plus> term ) * #return e;# | <Minus> ; Term term = <Number> + ;
		assertEquals("[Expr expr = term (<Plus> term)* #return e;# | <Minus>, Term term = <Number>+]", run(parserClass, "grammar",
				"Identifier:Expr Identifier:expr Assignment Identifier:term LeftParenthesis LowerThan Identifier:Plus GreaterThan Identifier:term "
				+ "RightParenthesis Multiply code:return_e; BitwiseOr LowerThan Identifier:Minus GreaterThan SemiColon "
				+ "Identifier:Term Identifier:term Assignment LowerThan Identifier:Number GreaterThan Plus SemiColon EOF").toString());
		// A a = ;
		assertArrayEquals(new String[] { "production" }, parseErrors(parserClass, "grammar", "Identifier:A Identifier:a Assignment SemiColon EOF"));
	}

	@Test
	public void optionsShapeTheSource() {
		ParserGenerator g = sums();
		// Option lines are split at '\r'; only the unknown frobnicate is reported, and the other
		// seven are taken.
		assertEquals("Bad option : frobnicate" + System.lineSeparator(), printed(() -> g.parseOptionLines(
				"alias Number Num\rsuperclass Base\rparserName SumParser\rimport java.util.List\rpackage sums\rAPI start\rErrorLevel 0\rfrobnicate".toCharArray())));
		String source = g.generate();
		// The package and import lines come before the class, which is named by parserName,
		// extends the superclass and implements TerminalSymbols.
		assertTrue(source, source.startsWith("package sums;\rimport java.util.List;\rpublic class SumParser extends Base implements TerminalSymbols {"));
		assertTrue(source.contains("public Integer start(){") && source.contains("private Integer list(){"));
		// alias Number Num replaces the label Number everywhere: in the tests and in the constant.
		assertTrue(source.contains("getTokenType(Num)") && source.contains("int Num = "));
		// At ErrorLevel 0 the row for term holds only Num, the terminal written in term itself; at
		// ErrorLevel 1, in the next test, LeftParenthesis is also listed, which term reaches
		// through list.
		assertTrue(source.contains("{\"term\" , \"Num\" , },"));

		// no option line loads the default aliases
		ParserGenerator defaults = sums();
		defaults.parseOptionLines("\r\n".toCharArray());
		assertTrue(defaults.generate().contains("getTokenType(LeftParenthesis)"));

		ParserGenerator bootstrap = ParserGenerator.createBootstrapGrammar();
		bootstrap.parseOptionLines(null);
		source = bootstrap.generate();
		// term is the bootstrap grammar's first token rule, so its four starting terminals take
		// the numbers 0 to 3.
		assertTrue(source.contains("// term from 0 : LeftParenthesis=0 LowerThan=1 code=2 Identifier=3"));
		assertTrue(source.contains("interface TerminalSymbols") && source.contains("class ParseException"));
		// The same generator, run again with noExternalClasses, leaves out the token comments, the
		// TerminalSymbols interface and the ParseException class.
		bootstrap.parseOptionLines("noExternalClasses".toCharArray());
		source = bootstrap.generate();
		assertFalse(source.contains("// term from") || source.contains("interface TerminalSymbols") || source.contains("class ParseException"));
	}

	@Test
	public void errorLevelListsTheTerminalsThatStartEachRule() throws Exception {
		ParserGenerator g = sums();
		g.loadDefaultAliases();
		g.parseOptionLines("superclass Base\rErrorLevel 1".toCharArray());
		Class<?> exception = compile(g.generate()).loadClass("ParseException");
		Constructor<?> constructor = exception.getConstructor(String[].class);
		constructor.setAccessible(true);
		Object e = constructor.newInstance((Object) new String[] { "term", "Coma" });
		Method corrections = exception.getMethod("getCorrectionsFor", String[].class);
		corrections.setAccessible(true);
		// The corrections are the terminals that can start term, '(' through list and Number,
		// followed by Coma, the second entry of the array passed in.
		assertArrayEquals(new String[] { "LeftParenthesis", "Number", "Coma" }, (String[]) corrections.invoke(e, (Object) new String[] { "term", "Coma" }));
		// start is the first row
		assertArrayEquals(new String[] { "Begin", "LeftParenthesis", "Coma" }, (String[]) corrections.invoke(e, (Object) new String[] { "start", "Coma" }));
	}

	@Test
	public void grammarErrorsArePrintedNotThrown() {
		// Alternative 2 is the second, empty alternative, counted from 1; the last case fails
		// because 'a'* and empty can both match nothing.
		Object[][] cases = {
			{ "'empty' is not a valid rule name.", rule("X", "empty", null, alternative(terminal("a", 0))) },
			{ "'void' is not a valid rule type.", rule("void", "x", null, alternative(terminal("a", 0))) },
			{ "Alternative 2 has no term.", rule("X", "x", null, alternative(terminal("a", 0)), alternative()) },
			{ "Duplicate rule name : x", rule("X", "x", null, alternative(terminal("a", 0))), rule("Y", "x", null, alternative(terminal("b", 0))) },
			{ "Rule x : Several alternatives may end empty", rule("X", "x", null, alternative(terminal("a", Term.MultiOrNull)), empty(code("return null;"))) } };
		for (Object[] c : cases) {
			com.garvilix.codegen.Rule[] rules = new com.garvilix.codegen.Rule[c.length - 1];
			System.arraycopy(c, 1, rules, 0, rules.length);
			ParserGenerator g = new ParserGenerator(rules);
			String[] source = new String[1];
			assertTrue((String) c[0], printed(() -> source[0] = g.generate()).contains((String) c[0]));
			assertEquals(FAILURE, source[0]);
		}
	}

	@Test
	public void grammarsPrintInTheirOwnNotation() {
		// Rules print as type, name, parameters and ' = ', each alternative on its own line after
		// '\r\t' with later ones led by '| ', and ' ;' at the end.
		String printed = ParserGenerator.createBootstrapGrammar().toString();
		assertTrue(printed.startsWith("Grammar grammar = \r\trule* 'EOF' #return new Grammar(rule_array);# ;\r"));
		assertTrue(printed.contains("Production production = \r\talternative #Alternative first = alternative;# [ '|' alternative ]* "
				+ "#return new Production(first,alternative_array);# ;\r"));
		assertTrue(printed.contains("int mode = \r\t'+' #return Term.Multi;#\r\t| '*' #return Term.MultiOrNull;#\r\t| empty #return Term.NoRepeat;# ;\r"));
		assertTrue(printed.contains("Alternative alternative = \r\ttermWithMode+ #"));
		assertEquals("Integer sum(int scale) = \r\tterm+ #int s = 0; for (Integer t : term_array) s += t; return s * scale;# ;", sums().rules[2].toString());
	}
}
