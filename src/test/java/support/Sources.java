/*
 * Writes each path and text pair under dir, compiles all of them with the platform javac into dir,
 * failing the test with the collected diagnostics if compilation fails, and returns a class loader
 * that reads classes from dir.
 */
package support;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/** Compiles generated sources with javac in the test, and loads their classes */
public class Sources {

	/** pathsAndSources: the path of each source file in dir, then its text */
	public static ClassLoader compile(File dir, String... pathsAndSources) throws Exception {
		List<File> files = new ArrayList<File>();
		// Entries come in pairs, path then source text, hence the step of two.
		for (int i = 0; i < pathsAndSources.length; i += 2) {
			File file = new File(dir, pathsAndSources[i]);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), pathsAndSources[i + 1]);
			files.add(file);
		}
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> errors = new DiagnosticCollector<JavaFileObject>();
		// try-with-resources closes the file manager once compilation is done.
		try (StandardJavaFileManager fileManager = javac.getStandardFileManager(null, null, null)) {
			boolean compiled = javac.getTask(null, fileManager, errors, Arrays.asList("-d", dir.getPath(), "-nowarn"), null,
					fileManager.getJavaFileObjectsFromFiles(files)).call();
			// The diagnostics list becomes the assertion message, so compiler errors show in the
			// test failure.
			assertTrue(errors.getDiagnostics().toString(), compiled);
		}
		return new URLClassLoader(new URL[] { dir.toURI().toURL() });
	}
}
