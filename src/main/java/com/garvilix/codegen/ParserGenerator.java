/*
 * Turns an array of grammar rules into the Java source of a parser class and returns it as one
 * string that uses '\r' line breaks. generateSource checks and prepares the rules and registers
 * every rule with one shared CodeEmitter. Each rule then writes its code, and token-fetching and
 * array-stack helpers follow. Unless noExternalClasses is set, token type comments, the emitter's
 * output and a ParseException class come after the parser class. Option lines, read by
 * parseOptionLines or parseOptions, set the class name, package, imports, superclass, error level,
 * public rules and aliases, so they must be applied before generating.
 */
package com.garvilix.codegen;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class ParserGenerator extends Node {
	
	public String parserName = "GeneratedParser";
	public String packageName;
	public String[] imports;
	public String superClassName;
	/**
	 * A negative value gives the generated ParseException an empty corrections table; zero or more
	 * is passed to each rule's getNames to fill that table.
	 */
	public int errorLevel = -1; //no correction help by default
	public boolean noExternalClasses;
	
	/**
	 * The no-argument constructor leaves this null, and most methods here index it directly, so it
	 * must be set before generating, checking or applying an API option.
	 */
	Rule[] rules;
	/**
	 * Filled by "alias" option lines, keyed by the line's second word with the third as value; a
	 * repeated key keeps the last value.
	 */
	public Hashtable aliases = new Hashtable();

	public ParserGenerator(){
	}

	public ParserGenerator(Rule[] rules){
		this();
		this.rules = rules;
	}
	
	/**
	 * generateSource calls this only after checkGrammar has succeeded, so each expansion is
	 * prepared on a grammar already found consistent.
	 */
	public void prepareRules(){
		for (int i=0;i<rules.length;i++)
			rules[i].expansion.prepare();
	}

	/**
	 * Every rule is validated even after a failure, so all problems print in one run. Names are
	 * compared only with earlier rules, so with three rules named x the second reports once and
	 * the third twice.
	 */
	public boolean checkGrammar(){
		boolean result = true;
		for (int i=0;i<rules.length;i++){
			if (!rules[i].validate())
				result = false;
			//check for unicity of each rulename
			for (int j=0;j<i;j++)
			if (rules[i].ruleName.equals(rules[j].ruleName)){
				System.out.println("Duplicate rule name : "+rules[i].ruleName);
				result = false;
			}

		}
		return result;
	}//checkGrammar
	/** delegates to the first rule */
	@Override
	public String getName(SymbolTable symbolTable) {
		// Needs at least one rule; an empty array throws ArrayIndexOutOfBoundsException.
		return rules[0].getName(symbolTable); }//getName()
		
	public String generateSource() {
		//check the grammar
		if (!checkGrammar()){
			System.out.println("Generation failure due to grammar inconsistencies");
			return "//generation failure...check and correct the grammar (error messages in System.out)";
		}
		
		// Reached only on a valid grammar; a failed check returns a comment line instead, so
		// callers always get a string.
		prepareRules();
		
		// The one emitter is shared by both rule passes and later by appendSupport, which writes
		// out whatever the rules handed to it.
		CodeEmitter e = new CodeEmitter(this);
		StringBuffer sb = new StringBuffer();
		
		// A null package or null imports simply leave out those header lines.
		if (packageName!=null) {
			sb.append("package "); sb.append(packageName); sb.append(";\r"); }
		if (imports!=null) {
			for (int i=0;i<imports.length;i++){
				sb.append("import "); sb.append(imports[i]); sb.append(";\r"); }}
		sb.append("public class ");
		sb.append(parserName);
		if (superClassName!=null){
			sb.append(" extends ");sb.append(superClassName);}
		sb.append(" implements "); sb.append("TerminalSymbols "); sb.append("{\r");

		//generates the actual parsers
		if (rules!=null){
			//must first be inited
			for (int i=0;i<rules.length;i++)
				rules[i].initSymbols(e);
			
			// Second pass, started only after all rules were initialised: each rule writes its
			// code at one tab of indentation, then a line break.
			for (int i=0;i<rules.length;i++){
				rules[i].generateCode(e,sb,1);
				sb.append("\r");}}
		appendHelpers(e,sb,0);

		// Closes the parser class; anything appended after this lands outside it as separate
		// top-level types in the same text.
		sb.append("\r}");

		if (!noExternalClasses){
			sb.append("\r\r\r//external needed classes/interfaces");
			appendSupport(e,sb,0);}
		return sb.toString();
		}


	/**wrapper that returns an error message rather than an exception*/
	public String generate(){
		// GenerationException must be unchecked, since generateSource declares nothing; a failed
		// grammar check does not throw but returns the same comment string.
		try{
			return generateSource();}
		catch(GenerationException ex){
			System.out.println("\rGeneration Error : ");
			System.out.println(ex.getMessage());
			return "//generation failure...check and correct the grammar (error messages in System.out)";}
		}//generate()
	
	/**
	 * Only rules whose expansion is a token rule add a line; the header and footer are written
	 * once and only when at least one such line exists.
	 */
	public void appendTokenTypeComments(StringBuffer sb){
		//append a few comments on the instanciated token types
		boolean first = true;
		for (int i=0;i<rules.length;i++)
		if (rules[i].expansion.tokenRule){
			if (first){
				sb.append("\r\r//****for beter performance, TokenTypes from a line must have (as much as possible) contiguous values******");
				first = false;}
			sb.append("\r// ");
			sb.append(rules[i].expansion.tokenTypeComment(rules[i].firstTokenType)); }
		if (!first)
			sb.append("\r//*****************************Try to best tune the TerminalSymbols fields according to these lines********\r ") ;
	}
	
	public void appendParseException(StringBuffer sb){
		sb.append("\r\r");
		sb.append("\rclass ParseException extends java.lang.RuntimeException {");
		sb.append("\r\tpublic String[] errors;");
		// With an error level set, each row holds the rule name followed by the names from
		// getNames(errorLevel); rules with no names get no row. Rows and entries keep a trailing
		// comma, which Java array initialisers accept.
		if (errorLevel >=0){
			sb.append("\r\t//rulename terminal terminal terminal ....");
			sb.append("\r\tpublic static String[][] mostLikelyCorrections = new String[][]{");
			for (int i=0;i<rules.length;i++){
				String[] names = rules[i].getNames(errorLevel);
				if (names.length>0){
					sb.append("\r\t\t{\""); sb.append(rules[i].ruleName); sb.append("\" , ");
					for (int j=0;j<names.length;j++)
						{ sb.append("\""); sb.append(names[j]); sb.append("\" , "); }
					sb.append("},");}}
			sb.append("};");
			}//errorRecovery
		else sb.append("\r\tpublic static String[][] mostLikelyCorrections = {};");
		// The generated getCorrectionsFor works in two passes, sizing the result and then copying.
		// Each error is matched against a row's first entry, scanning from the last row. A match
		// contributes the row's other entries, and no match keeps the error itself. For row
		// {"expr","Identifier","("} and errors {"expr","stmt"}, size is 2+1=3 and the result is
		// {"Identifier","(","stmt"}.
		sb.append("\r\tpublic String[] getCorrectionsFor(String[] errors){");
		sb.append("\r\t\tint[] errorIndex = new int[errors.length];");
		sb.append("\r\t\tint size = 0;");
		sb.append("\r\t\tfor (int i=0;i<errors.length;i++)");
		sb.append("\r\t\t{\tint index=mostLikelyCorrections.length;");
		sb.append("\r\t\t\tlabel: for (;--index>=0;)");
		sb.append("\r\t\t\t{\tif (mostLikelyCorrections[index][0].equals(errors[i]))");
		sb.append("\r\t\t\t\t{\terrorIndex[i]=index;");
		sb.append("\r\t\t\t\t\tsize += mostLikelyCorrections[index].length-1;");
		sb.append("\r\t\t\t\t\tbreak label;}}");
		sb.append("\r\t\t\tif (index<0)");
		sb.append("\r\t\t\t{\terrorIndex[i] = -1;\t");
		sb.append("\r\t\t\t\tsize++;}}");
	
		sb.append("\r\t\tString[] result = new String[size];");
		sb.append("\r\t\tint ptr = 0;");
		sb.append("\r\t\tfor (int i=0;i<errors.length;i++)");
		sb.append("\r\t\t{\tif (errorIndex[i]<0)");
		sb.append("\r\t\t\t{\tresult[ptr++] = errors[i]; }");
		sb.append("\r\t\t\telse");
		sb.append("\r\t\t\t{\tString[] corrections = mostLikelyCorrections[errorIndex[i]];\t");
		sb.append("\r\t\t\t\tSystem.arraycopy(corrections,1,result,ptr,corrections.length-1);");
		sb.append("\r\t\t\t\tptr += corrections.length-1;}}");
		sb.append("\r\t\treturn result;");
		sb.append("\r\t}");

		sb.append("\r\tpublic ParseException(String[] errors) { ");//implicit super()
		sb.append("\r\t\tthis.errors = errors;}");
		sb.append("\r}");
	}//appendParseException
	
	public void appendHelpers(CodeEmitter e, StringBuffer sb, int nbTab){
		// The generated helpers use tokenType and scanner without declaring them, so both must
		// come from the superclass unless tokenType is declared by uncommenting this line in the
		// output.
		sb.append("\r\r\t//private int tokenType = -1; //uncomment if not defined in superclass");
		sb.append(tokenTypeHelperSource());
		sb.append(getTokenTypeSource());
		
		// The generated stack starts with 100 slots, and a pointer of -1 means empty;
		// pushArrayElement grows it.
		sb.append("\r\r\tprivate Object[] arraysStack = new Object[100];");
		sb.append("\r\tprivate int arraysStackPtr = -1;");
		sb.append(pushArrayElementSource());
		}//appendHelpers()


	public void appendSupport(CodeEmitter e, StringBuffer sb, int ident) {
		appendTokenTypeComments(sb);
		e.appendTo(sb);
		appendParseException(sb);
	}//appendSupport
	
	/**
	 * The generated getAndConsumeTokenType always consumes a token. With none pending (-1), it
	 * compares a freshly scanned token without keeping it. Otherwise it compares the pending one
	 * and clears it, so a mismatch still loses the token.
	 */
	public String tokenTypeHelperSource(){
		return "\r\tprivate boolean getAndConsumeTokenType(int test){"+
				"\r\t\tif(tokenType < 0) { // go fetch the next one"+
				"\r\t\t\treturn test == scanner.getTokenType();}"+
				"\r\t\telse {"+
				"\r\t\t\tint result = tokenType;"+
				"\r\t\t\ttokenType = -1;"+
				"\r\t\t\treturn test == result;}"+
				"\r\t}";
				}//tokenTypeHelperSource();

	/**
	 * The generated getTokenType is a lookahead test: it fetches only when no token is pending and
	 * clears the token only on a match, so a failed test leaves it for the next check.
	 */
	public String getTokenTypeSource(){
		return "\r\tprivate boolean getTokenType(int test){"+
				"\r\t\tif(tokenType < 0) { // go fetch the next one"+
				"\r\t\t\ttokenType = scanner.getTokenType();}"+
				"\r\t\tif (test==tokenType){"+
				"\r\t\t\ttokenType = -1;"+
				"\r\t\t\treturn true;}"+
				"\r\t\treturn false;"+
				"\r\t}";
				}//getTokenTypeSource();

	/**
	 * On overflow the pointer has already passed the end and equals the old length. The copy
	 * source is evaluated before the third argument replaces the array. With 100 slots, the push
	 * to index 100 fails, a 200-slot array gets the 100 old entries, and o goes to index 100.
	 */
	public String pushArrayElementSource(){
		return "\r\tprivate void pushArrayElement(Object o){"+
				"\r\t\ttry{ arraysStack[++arraysStackPtr] = o; }"+
				"\r\t\tcatch(ArrayIndexOutOfBoundsException e){"+
				"\r\t\t\tSystem.arraycopy(arraysStack, 0, arraysStack = new Object[arraysStackPtr*2], 0, arraysStackPtr);"+
				"\r\t\t\tarraysStack[arraysStackPtr] = o;"+
				"\r\t\t}"+
				"\r\t}";
				}//pushArrayElementSource()

	/**
	 * The default text is non-empty, so parseOptionLines does not call back here a second time.
	 */
	public void loadDefaultAliases(){
		parseOptionLines(defaultAliases().toCharArray());
		}

	/**
	 * A null array, or text with no non-empty line, loads the default aliases. Any real option
	 * text is used instead of them, so wanted defaults must be repeated there.
	 */
	public void parseOptionLines(char[] ca){
		if (ca==null){ loadDefaultAliases(); return; }
		//append a final line terminator so the last line is also split
		char[] newca = new char[ca.length+1];
		System.arraycopy(ca,0,newca,0,newca.length-1); newca[newca.length-1] = '\n';
		ca = newca;
		//split into lines
		String[] lines = new String[100];
		int lastLine = -1;
		int prevEol = -1;

		// Splits at each '\r' or '\n' separately; the zero-length piece between the two characters
		// of "\r\n" is dropped.
		for (int i=0;i<ca.length;i++)
		if (ca[i]=='\r'||ca[i]=='\n'){
			char[] chars = new char[i-prevEol-1];
			System.arraycopy(ca,prevEol+1,chars,0,chars.length);
			prevEol = i;
			//control for presence of '\r'
			boolean validLine = true;
			for (int j=0;j<chars.length;j++)
				if (chars[j]=='\r'
				||chars[j]=='\n')
					{ validLine = false; break;}
			//addLine
			if (validLine&&chars.length!=0)
			try{
				lines[++lastLine]=new String(chars);
				}
			catch(ArrayIndexOutOfBoundsException e){
				// Grows like the generated stack: lastLine equals the old length when the store
				// fails, so with 100 lines the 101st goes to index 100 of a new 200-slot array.
				System.arraycopy(lines,0,lines=new String[lastLine*2],0,lastLine);
				lines[lastLine]=new String(chars);}
		}

		//load the strings
		if (lastLine<0){ //no option
			loadDefaultAliases();
			return;}

		// Trimmed to the lines actually found before they are interpreted.
		String[] resLines = new String[lastLine+1];
		System.arraycopy(lines,0,resLines,0,resLines.length);
		parseOptions(resLines);

	}//parseOptionLines
		
	/**
	 * Keywords match exactly and are case-sensitive; a line with too few words for its keyword is
	 * ignored without a message.
	 */
	public void parseOptions(String[] lines){
		//check the option lines
		nextLine: for (int i=0;i<lines.length;i++){ //for each line
			String line = lines[i];
			//tokenize each line
			StringTokenizer st = new StringTokenizer(line," \t");
			String[] words = new String[st.countTokens()]; int countWords = -1;
			while (st.hasMoreTokens()){
				countWords++;
				words[countWords] = st.nextToken();
				}//word
			if (words.length<=0) continue; //empty line
			//first token determines the rest
			String token = words[0];
			if (token.equals("alias")){
				// Only the second and third words are used; further words are ignored.
				if (words.length>=3)
					aliases.put(words[1],words[2]);
				}
			else if (token.equals("superclass")){
				// As with parserName and package, a later line overrides an earlier one.
				if (words.length>=2)
					superClassName = words[1];
			}
			else if (token.equals("parserName")){
				if (words.length>=2)
					parserName = words[1];
			}
			else if (token.equals("import")){
				if (words.length>=2){
					// Each import line grows the array by one, keeping file order; duplicates are
					// kept.
					if (imports==null){
						imports = new String[]{words[1]};}
					else{
						int len = imports.length;
						System.arraycopy(imports,0,imports=new String[len+1],0,len);
						imports[len] = words[1];
					}
				}
			}
			else if (token.equals("package")){
				if (words.length>=2){
					packageName = words[1];
				}
			}
			else if (token.equals("ErrorLevel")){
				if (words.length>=2){
					// A non-numeric value throws NumberFormatException out of parseOptions.
					errorLevel = Integer.parseInt(words[1]);
				}
			}
			else if (token.equals("API")){
				if (words.length>=2){
					String api = words[1];
					// The search runs from the last rule and marks only the first match it meets;
					// an unknown name is ignored without a message.
					for (int j=rules.length;--j>=0;){ //reverse
						if (rules[j].ruleName.equals(api))
							{ rules[j].isPublic = true; continue nextLine; }}}
			}
			else if (token.equals("noExternalClasses")){
				// Takes no argument and only stops appendSupport from running.
				noExternalClasses = true;
			}
			else{//bad option settings
				System.out.println("Bad option : "+token);
				}
			}//tokens
		//finished option settings
	}//parseOption(String[])

	/**default operator aliases, one option line each*/
	public static String defaultAliases(){
	// Each line reads alias, operator text, name, and ends with '\r' so that parseOptionLines
	// splits the lines apart.
	return	("alias <   LowerThan \r"+
	 "alias <=  LowerThanOrEqual \r"+
	 "alias >   GreaterThan \r"+
	 "alias >=  GreaterThanOrEqual \r"+
	 "alias ==  Equal \r"+
	 "alias !=  NotEqual \r"+
	 "alias +   Plus \r"+
	 "alias -   Minus \r"+
	 "alias *   Multiply \r"+
	 "alias /   Divide \r"+
	 "alias %   Remainder \r"+
	 "alias ++  Incr \r"+
	 "alias --  Decr \r"+
	 "alias <<  LeftShift \r"+
	 "alias >>  RightShift \r"+
	 "alias >>> UnsignedRightShift \r"+
	 "alias ~   BitwiseComplement \r"+
	 "alias &   BitwiseAnd \r"+
	 "alias |   BitwiseOr \r"+
	 "alias ^   BitwiseXor \r"+
	 "alias ?   Question \r"+
	 "alias :   Colon \r"+
	 "alias =   Assignment \r"+
	 "alias !   Not \r"+
	 "alias &&  And \r"+
	 "alias ||  Or \r"+
	 "alias +=  AssignmentPlus \r"+
	 "alias -=  AssignmentMinus \r"+
	 "alias *=  AssignmentMultiply \r"+
	 "alias /=  AssignmentDivide \r"+
	 "alias &=  AssignmentBitwiseAnd \r"+
	 "alias |=  AssignmentBitwiseOr \r"+
	 "alias ^=  AssignmentBitwiseXor \r"+
	 "alias %=  AssignmentRemainder \r"+
	 "alias <<= AssignmentLeftShift \r"+
	 "alias >>= AssignmentRightShift \r"+
	 "alias >>>= AssignemntUnsignedRigthShift \r"+
	 "alias (   LeftParenthesis \r"+
	 "alias )   RightParenthesis \r"+
	 "alias ;   SemiColon \r"+
	 "alias {   LeftBrace \r"+
	 "alias }   RightBrace \r"+
	 "alias [   LeftBraket \r"+
	 "alias ]   RightBraket \r"+
	 "alias .   Dot \r"+
	 "alias ,   Coma ");}//defaultAliases

	/**
	 * Builds by hand the rule tree for seven rules of the grammar notation, so it can be used
	 * without parsing any grammar text.
	 */
	public static ParserGenerator createBootstrapGrammar(){
		ParserGenerator bootstrap = new ParserGenerator();
		Rule[] rs = bootstrap.rules = new Rule[7]; Rule r; Alternative[] a; Term t[]; Term tt;
		
		//grammar
		r = rs[0] = new Rule(); r.ruleName = "grammar";r.returnType ="Grammar"; r.expansion = new Expansion();
		a = r.expansion.alternatives = new Alternative[1];
		a[0] = new Alternative(); 
		a[0].terms = t = new Term[3];
		// Zero or more rules; the action reads rule_array, which names the collected results of a
		// repeated non-terminal.
		t[0] = new NonTerminal(); ((NonTerminal)t[0]).name = "rule"; t[0].mode = Term.MultiOrNull;
		t[1] = new TerminalLiteral(); ((TerminalLiteral)t[1]).text = "EOF";
		t[2] = new CodeAction(); ((CodeAction)t[2]).code = "return new Grammar(rule_array);";

		//rule
		r = rs[1] = new Rule(); r.ruleName = "rule"; r.returnType = "Rule"; r.expansion = new Expansion();
		a = r.expansion.alternatives = new Alternative[1];
		a[0] = new Alternative();
		a[0].terms = t = new Term[9];
		t[0] = new CodeAction(); ((CodeAction)t[0]).code = "String type; String ruleName;";
		t[1] = new TerminalLiteral(); ((TerminalLiteral)t[1]).text = "Identifier";
		t[2] = new CodeAction();  ((CodeAction)t[2]).code = "type = scanner.getIdentifier();";
		t[3] = new TerminalLiteral(); ((TerminalLiteral)t[3]).text = "Identifier";
		t[4] = new CodeAction();  ((CodeAction)t[4]).code = "ruleName = scanner.getIdentifier();";
		t[5] = new TerminalLiteral();((TerminalLiteral)t[5]).text = "=";
		t[6] = new NonTerminal();((NonTerminal)t[6]).name = "production";
		t[7] = new TerminalLiteral();((TerminalLiteral)t[7]).text = ";";
		t[8] = new CodeAction();((CodeAction)t[8]).code = "return new Rule(type,ruleName,production);";

		//production
		r = rs[2] = new Rule(); r.ruleName = "production"; r.returnType = "Production"; r.expansion = new Expansion();
		a = r.expansion.alternatives = new Alternative[1];
		a[0] = new Alternative();
		a[0].terms = t = new Term[4];
		t[0] = new NonTerminal(); ((NonTerminal)t[0]).name = "alternative";
		t[1] = new CodeAction();  ((CodeAction)t[1]).code = "Alternative first = alternative;";
		// After the first alternative come zero or more separator groups, each a "|" followed by
		// another alternative.
		t[2] = tt = new SeparatedTerm(); tt.mode = Term.MultiOrNull;
		((SeparatedTerm)t[2]).separator = new Alternative(); ((SeparatedTerm)t[2]).separator.terms = new Term[2];
		((SeparatedTerm)t[2]).separator.terms[0] = new TerminalLiteral(); ((TerminalLiteral)((SeparatedTerm)t[2]).separator.terms[0]).text = "|";
		((SeparatedTerm)t[2]).separator.terms[1] = new NonTerminal(); ((NonTerminal)((SeparatedTerm)t[2]).separator.terms[1]).name = "alternative";
		t[3] = new CodeAction();  ((CodeAction)t[3]).code = "return new Production(first,alternative_array);";

		//alternative
		r = rs[3] = new Rule(); r.ruleName = "alternative"; r.returnType = "Alternative"; r.expansion = new Expansion();
		a = r.expansion.alternatives = new Alternative[1];
		a[0] = new Alternative();
		// At least one termWithMode is required.
		a[0].terms = t = new Term[2];
		((NonTerminal)(t[0] = new NonTerminal())).name = "termWithMode"; t[0].mode = Term.Multi;
		((CodeAction)(t[1] = new CodeAction())).code = "return new Alternative(termWithMode_array);";
		
		//term
		r = rs[4] = new Rule(); r.ruleName = "term"; r.returnType = "Term"; r.expansion = new Expansion();
		// A term is a parenthesised alternative, an identifier in angle brackets, a code block, or
		// a plain identifier for a non-terminal.
		a = r.expansion.alternatives = new Alternative[4];
		a[0] = new Alternative();
		a[0].terms = t = new Term[4];
		((TerminalLiteral)(t[0] = new TerminalLiteral())).text = "(";
		((NonTerminal)(t[1] = new NonTerminal())).name = "alternative";
		((TerminalLiteral)(t[2] = new TerminalLiteral())).text = ")";
		((CodeAction)(t[3] = new CodeAction())).code = "return new ComposedTerm(alternative);";
		
		a[1] = new Alternative();
		a[1].terms = t = new Term[5];
		((TerminalLiteral)(t[0] = new TerminalLiteral())).text = "<";
		((TerminalLiteral)(t[1] = new TerminalLiteral())).text = "Identifier";
		((CodeAction)(t[2] = new CodeAction())).code = "String terminalName = scanner.getIdentifier();";
		((TerminalLiteral)(t[3] = new TerminalLiteral())).text = ">";
		((CodeAction)(t[4] = new CodeAction())).code = "return new Terminal(terminalName);";
		
		a[2] = new Alternative();
		a[2].terms = t = new Term[2];
		((TerminalLiteral)(t[0] = new TerminalLiteral())).text = "code";
		((CodeAction)(t[1] = new CodeAction())).code = "return new Code(scanner.getCode());";
		
		a[3] = new Alternative();
		a[3].terms = t = new Term[2];
		((TerminalLiteral)(t[0] = new TerminalLiteral())).text = "Identifier";
		((CodeAction)(t[1] = new CodeAction())).code = "return new NotATerminal(scanner.getIdentifier());";
		
		//mode
		r = rs[5] = new Rule(); r.ruleName = "mode"; r.returnType = "int"; r.expansion = new Expansion();
		a = r.expansion.alternatives = new Alternative[3];
		a[0] = new Alternative();
		a[0].terms = t = new Term[2];
		((TerminalLiteral)(t[0] = new TerminalLiteral())).text = "+";
		((CodeAction)(t[1] = new CodeAction())).code = "return Term.Multi;";

		a[1] = new Alternative();
		a[1].terms = t = new Term[2];
		((TerminalLiteral)(t[0] = new TerminalLiteral())).text = "*";
		((CodeAction)(t[1] = new CodeAction())).code = "return Term.MultiOrNull;";

		// An EmptyAlternative that consumes no symbol and yields NoRepeat when neither '+' nor '*'
		// follows.
		a[2] = new EmptyAlternative();
		a[2].terms = t = new Term[1];
		((CodeAction)(t[0] = new CodeAction())).code = "return Term.NoRepeat;";

		//term with mode
		r = rs[6] = new Rule(); r.ruleName = "termWithMode"; r.returnType = "Term"; r.expansion = new Expansion();
		a = r.expansion.alternatives = new Alternative[1];
		// Parses a term and then its mode, and stores the mode in the term before returning it.
		a[0] = new Alternative(); a[0].terms = t = new Term[3];
		((NonTerminal)(t[0] = new NonTerminal())).name = "term";
		((NonTerminal)(t[1] = new NonTerminal())).name = "mode";
		((CodeAction)(t[2] = new CodeAction())).code = "term.mode=mode; return term;";

		return bootstrap;
	}//createBootstrapGrammar

	/**
	 * The notation as text: quoted terminals, #...# actions, * and + modes, [ ] groups, { }
	 * separated terms, | between alternatives, and ; ending each rule. This text also has array
	 * dimensions and an arguments rule.
	 */
	public static String grammarSource(){
		return( 
"Grammar grammar = \r"+
"\trule* 'EOF' #return new Grammar(rule_array);# ; \r"+
"Rule rule = \r"+
"\t #String type; String ruleName;# \r"+
"\t 'Identifier' #type = scanner.getIdentifier();# \r"+
"\t #int dim = 0;# \r"+
"\t [ '[' ']' #dim++;#] * \r"+
"\t 'Identifier' #ruleName = scanner.getIdentifier();# \r"+
"\t arguments\t '=' production ';' #return new Rule(type,dim,ruleName,arguments,production);# ; \r"+
"Production production = \r"+
"\t{ alternative '|' } #return new Production(alternative_array);# ; \r"+
"Alternative alternative = \r"+
"\ttermWithMode+ #return new Alternative(termWithMode_array);# ; \r"+
"Term term = \r"+
"\t'[' alternative ']' #return new ComposedTerm(alternative);# \r"+
"\t| '{' 'Identifier' #String id=scanner.getIdentifier();# \r"+
"\t\targuments 'Terminal' #String t=scanner.getTerminal();# '}' #return new SeparatedTerms(id,arguments,t);# \r"+
"\t| 'Terminal' #return new Terminal(scanner.getTerminal());# \r"+
"\t| 'code' #return new Code(scanner.getCode());#\r"+
"\t| 'Identifier' #String id=scanner.getIdentifier();# \r"+
"\t   arguments #return new NotATerminal(id,arguments);# ; \r"+
"String arguments = \r"+
"\t'(' 'code' #String result = scanner.getCode();# ')' #return result;# \r"+
"\t| empty #return \"\" ;# ; \r"+
"int mode = \r"+
"\t'+' #return Term.Multi;# \r"+
"\t| '*' #return Term.MultiOrNull;# \r"+
"\t|  empty #return Term.NoRepeat;# ; \r"+
"Term termWithMode = \r"+
"\tterm mode #term.mode=mode; return term;# ; ");}//grammarSource	

	@Override
	public void appendTo(StringBuffer sb){
		// Writes each rule's text form followed by '\r', in array order.
		for (int i=0;i<rules.length;i++){
			rules[i].appendTo(sb);
			sb.append("\r");}
	}


	}//ParserGenerator
