import com.garvilix.codegen.ParserGenerator;
import com.xml.generator.GeneratorConfig;
import com.xml.generator.TagParser;
import com.xml.parser.model.AttributeSpec;
import com.xml.parser.model.ParseState;

import java.io.File;
import java.io.FileWriter;

/** Run after the build: java -cp target/classes example/Example.java <outputDir> */
public class Example {
	public static void main(String[] args) throws Exception {
		File outputDir = new File(args.length > 0 ? args[0] : "generated");
		outputDir.mkdirs();

		// 1. the grammar of grammars, with the default aliases, as a recursive-descent parser
		ParserGenerator g = ParserGenerator.createBootstrapGrammar();
		g.parseOptionLines(null);
		File parser = new File(outputDir, "GeneratedParser.java");
		FileWriter writer = new FileWriter(parser);
		writer.write(g.generate());
		writer.close();
		System.out.println(parser.getPath());

		// 2. an XML parser for <list name=".." [sorted=".."]> holding <item>s that may hold <item>s
		ParseState list = new ParseState("list");
		list.addAttribute(new AttributeSpec("name", false));
		list.addAttribute(new AttributeSpec("sorted", true));
		ParseState item = new ParseState("item");
		item.addChild(item);
		list.addChild(item);
		GeneratorConfig config = new GeneratorConfig();
		config.outputDir = outputDir.getPath();
		config.packageName = "example.xml";
		new TagParser(list, config).parse();
		for (String name : new String[] { "TagsId", "XmlParser", "XmlElementIds", "XmlTag", "XmlElementList", "XmlElementItem" })
			System.out.println(config.fileFor(config.className(name)));
	}
}
