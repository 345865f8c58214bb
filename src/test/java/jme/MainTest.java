/*
 * Runs the command-line REPL in-process: runMain writes the program to a temporary file, swaps
 * System.in, out and err for byte streams, calls Main.main with the file path, and restores the
 * streams in finally even if main throws. Everything printed lands in one buffer, which tests
 * search for the prompt Sapl> followed by results, timing lines and messages. A REPL session is
 * one line of input text per command, usually ending with quit.
 */
package jme;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class MainTest
{
	/** Runs the REPL on a program file with the given standard input and gives what it prints. */
	static String runMain(String filename, String program, String input) throws Exception
	{
		File file = new File(Files.createTempDirectory("jme").toFile(), filename);
		Files.writeString(file.toPath(), program);
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			// Autoflush pushes each println into the buffer straight away.
			System.setOut(new PrintStream(buf, true));
			// Errors share the one stream with the prompts, so messages appear in order among the
			// results.
			System.setErr(System.out);
			Main.main(new String[] { file.getPath() });
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	@Test
	public void replEvaluatesLinesOfAProgramFile() throws Exception
	{
		String out = runMain("prog.cfp", "fac n = if (eq n 0) 1 (mult n (fac (sub n 1)))\nshow n = fwrite n \"written\"\n",
				"fac 5\nshow 7\nquit\n");
		assertTrue(out, out.contains("File "));
		assertTrue(out, out.contains("Sapl> 120\nTime = "));
		assertTrue(out, out.contains("Sapl> 7\n"));
		// Text written by fwrite during the session is printed once at the end, after quit.
		assertTrue(out, out.endsWith("the output is: written\n"));
	}

	@Test
	public void unknownNameGivesAMessageAndTheNextExpressionStillEvaluates() throws Exception
	{
		String out = runMain("prog.cfp", "one = 1\n", "foo 1\nadd one 2\nquit\n");
		assertTrue(out, out.contains("Function foo not found."));
		// An unknown name gives both messages, and the REPL still evaluates the next line.
		assertTrue(out, out.contains("Cannot evaluate cell type 37"));
		assertTrue(out, out.contains("Sapl> 3\n"));
	}

	@Test
	public void endOfInputEndsTheReplAsQuitDoes() throws Exception
	{
		// There is no quit line: running out of input ends the session, and the written output is
		// still printed.
		String out = runMain("prog.cfp", "show n = fwrite n \"written\"\n", "show 1\n");
		assertTrue(out, out.endsWith("the output is: written\n"));
	}

	@Test
	public void loadReplacesTheProgram() throws Exception
	{
		File second = new File(Files.createTempDirectory("jme").toFile(), "second.cfp");
		Files.writeString(second.toPath(), "bar n = mult n 2\n");
		// After the second file is loaded, bar 5 gives 10 and foo from the first program is no
		// longer found.
		String out = runMain("prog.cfp", "foo n = add n 1\n", ":load\n:load " + second.getPath() + "\nbar 5\nfoo 5\nquit\n");
		assertTrue(out, out.contains("Sapl> 10\n"));
		assertTrue(out, out.contains("Function foo not found."));
	}

	@Test
	public void fileNameWithoutDotLoads() throws Exception
	{
		String out = runMain("prog", "one = 1\n", "add one 1\nquit\n");
		assertTrue(out, out.contains("Sapl> 2\n"));
	}

	@Test
	public void eachSampleProgramEvaluatesMain() throws Exception
	{
		String[][] results = { { "primes", "7927" }, { "sprimes", "2262" }, { "eval", "5008" },
				{ "benchmarks", "(Cons 121393 (Cons 92 Nil))" }, { "parselibnew", "164" } };
		for (String[] result : results)
		{
			// Sample programs are read from progs relative to the working directory, and each main
			// result must be printed before its time line.
			String out = runMain(result[0] + ".cfp", Files.readString(Path.of("progs", result[0] + ".cfp")), "main\nquit\n");
			assertTrue(out, out.contains("Sapl> " + result[1] + "\nTime = "));
		}
	}
}
