/*
 * Tests the page-facing applet: startPage builds a code base whose jar holds one program, starts
 * the applet on an AppletPage under the name saplapplet, and loads the program once before any
 * test runs. Every test then shares that one applet and its loaded definitions, evaluating
 * expressions as text and reading back result strings, abort messages and page output.
 */
package jme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.BeforeClass;
import org.junit.Test;

import browser.AppletPage;

public class ClientAppletTest
{
	static ClientApplet applet;
	static String loaded;

	/** A code base directory that holds NAME.jar with the program as NAME.sapl. */
	public static File codebaseWith(String name, String program) throws Exception
	{
		// Each call makes a new temporary directory, so pages built from different calls never
		// share a jar; closing the JarOutputStream at the end of the try writes the archive out
		// before the directory is returned.
		File dir = Files.createTempDirectory("codebase").toFile();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, name + ".jar"))))
		{
			jar.putNextEntry(new ZipEntry(name + ".sapl"));
			jar.write(program.getBytes());
		}
		return dir;
	}

	@BeforeClass
	public static void startPage() throws Exception
	{
		// fac recurses, check aborts with a message for n up to 0, and echo reads the page input
		// and writes to the page output; the tests expect echo to give back its argument.
		String program = "fac n = if (eq n 0) 1 (mult n (fac (sub n 1)))\n"
				+ "check n = if (gt n 0) n (abort \"not positive\")\n"
				+ "echo n = fwrite n (string_append \"got \" (fread n))\n";
		AppletPage page = new AppletPage(codebaseWith("prog", program).toURI().toURL());
		applet = (ClientApplet) page.add("jme.ClientApplet", Map.of("name", "saplapplet"));
		page.start();
		// The load message is kept so the first test can check it; loading happens only once for
		// the whole class.
		loaded = applet.readsaplfromserver("prog");
	}

	@Test
	public void readsaplfromserverLoadsTheJarBesideTheCodeBase() throws Exception
	{
		assertTrue(loaded, loaded.startsWith("OK: prog loaded from server file:"));
		assertEquals("120", applet.evalExpression("fac 5"));
		assertEquals("ab", applet.evalExpression("string_append \"a\" \"b\""));
		assertTrue(applet.readsaplfromserver("missing").startsWith("ERROR: "));
	}

	@Test
	public void evalExpressionGivesTheAbortMessage() throws Exception
	{
		assertEquals("ABORT not positive", applet.evalExpression("check 0"));
		assertEquals("3", applet.evalExpression("check 3"));
	}

	@Test
	public void inputAndOutputOfThePage() throws Exception
	{
		applet.setInput("abc");
		// setInput must come before the evaluation, since echo reads the input during it.
		assertEquals("7", applet.evalExpression("echo 7"));
		assertEquals("got abc", applet.getOutput());
	}
}
