/*
 * Runs a console read-eval loop for the Sapl interpreter. Command-line flags set the heap and
 * stack sizes, and an optional file is loaded first. Each typed line is then quit, a :load
 * command, or an expression to evaluate. evalExpr parses the expression with setExpression and
 * prints the result through printEvalString and printRes, then shows the elapsed time and the
 * evaluator's memory statistics. printEvalExpression prints the raw tag stream instead, and
 * doBenchmarks runs a fixed set of sample programs with their expressions echoed.
 */
package jme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Main
{

	static String prog = "||test\n" + "main = add 5 6\n" + "\n" + "fac n = if (eq n 0) 1 (mult n (fac (sub n 1)))\n";

	public static void main(String[] args)
	{
		interactive(args);
	}


	private static void interactive(String[] args)
	{
		int memsize = 1000000;
		int stacksize = 170000;
		String filename = null;

		// Arguments are read in order, so a later -h or -s overrides an earlier one and the last
		// bare argument becomes the filename; -h500000, for example, sets memsize to 500000.
		for (int i = 0; i < args.length; i++)
		{
			// -help is tested before the -h prefix, because "elp" would otherwise reach parseInt
			// and throw; -help only prints usage, and the loop goes on.
			if (args[i].equals("-help"))
				System.out.printf("Usage sapl [-hsize] [-ssize] filename\n" + "size in memory Cells\n");
			else if (args[i].startsWith("-h"))
				memsize = Integer.parseInt(args[i].substring(2));
			else if (args[i].startsWith("-s"))
				stacksize = Integer.parseInt(args[i].substring(2));
			else
				filename = args[i];
		}

		System.out.printf("Sapl Interpreter in Java 2007\n");

		Interpreter inter = new Interpreter(memsize, stacksize, 7000);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		if (filename != null)
		{
			loadFile(filename, inter, true);
			// The module name is the filename up to its first dot, or the whole name without one.
			inter.eval.modname = filename.split("\\.")[0];
		}

		boolean stop = false;
		inter.setInput("dit is de test input");
		while (! stop)
		{
			System.out.printf("\nSapl> ");
			try
			{
				// For ":load file" the name starts after the six characters of ":load "; a bare
				// ":load" gives an empty name, because the index is capped at the line length.
				String line = in.readLine();
				// readLine returns null at end of input, which leaves the loop as quit does.
				if (line == null || line.equals("quit"))
					break;
				else if (line.startsWith(":load"))
					loadFile(line.substring(Math.min(6, line.length())), inter, true);
				else
					evalExpr(line, inter, false);
			}
			catch (IOException ex)
			{
				System.out.println(ex.getMessage());
			}
		}

		// Shows whatever the program left in the evaluator's output string once the loop has
		// ended.
		if (inter.getOutput() != null)
			System.out.println("the output is: " + inter.getOutput());

	}

	/**
	 * Runs each sample program in one interpreter; every load replaces the definitions loaded
	 * before.
	 */
	private static void doBenchmarks()
	{
		// Uses a larger heap, and a smaller stack and function table, than the interactive
		// defaults.
		Interpreter inter = new Interpreter(2000000, 100000, 1000);

		loadFile("primes.cfp", inter, false);
		evalExpr("el 5000 primes", inter, true);

		loadFile("sprimes.cfp", inter, false);
		evalExpr("domain h20", inter, true);

		loadFile("eval.cfp", inter, false);
		evalExpr("main 100", inter, true);

		loadFile("benchmarks.cfp", inter, false);
		evalExpr("fib 35", inter, true);
		evalExpr("match 2000", inter, true);
		evalExpr("rephamming 4000 1000", inter, true);
		evalExpr("reptwice 400", inter, true);
		evalExpr("queens 11", inter, true);
		evalExpr("hd1 (knights 5)", inter, true);

		loadFile("sort.cfp", inter, false);
		evalExpr("allsort", inter, true);

		loadFile("parselibnew.cfp", inter, false);
		evalExpr("parsetest 10", inter, true);
		evalExpr("msol 500", inter, true);
	}

	/**
	 * A parse or read error is reported by its message only and does not stop the caller; feedback
	 * controls only the success line.
	 */
	private static void loadFile(String fname, Interpreter inter, boolean feedback)
	{
		try
		{
			inter.setFile(fname);
			if (feedback)
				System.out.println("File " + fname + " correctly loaded");
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
		}
	}

	static void printEvalExpression(Interpreter interpreter)
	{
		int type;
		try
		{
			// Reads tags until the printer returns -1 and prints each tag name, followed by the
			// value for a leaf. add 5 6 would appear as APP APP FUNC add NUM 5 NUM 6.
			while ((type = interpreter.printer.getExpression()) != -1)
			{
				System.out.print(" " + Interpreter.typeNames[type]);
				switch (type)
				{
					case Interpreter.NUM:
						System.out.print(" " + interpreter.printer.getIntValue());
						break;
					case Interpreter.BOOL:
						System.out.print(" " + interpreter.printer.getBoolValue());
						break;
					case Interpreter.CHAR:
						System.out.print(" " + interpreter.printer.getCharValue());
						break;
					case Interpreter.FUNC:
						System.out.print(" " + interpreter.printer.getFuncValue());
						break;
					case Interpreter.STRING:
						System.out.print(" " + interpreter.printer.getStringValue());
						break;
					default:
						break;
				}
				System.out.flush();
			}
		}
		catch (Exception ex)
		{
			// The evaluator is reset on any failure. An ABORT message is shown, and the stack
			// trace is printed either way.
			interpreter.eval.reset();
			if (ex.getMessage() != null && ex.getMessage().startsWith("ABORT"))
				System.out.print(ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Prints the same bracketed form as the applet result builders, writing straight to
	 * System.out; the arguments are printed by recursion in the order the printer yields them.
	 */
	static void printRes(Interpreter interpreter) throws Exception
	{
		int nrapp = 0;
		int type;
		while ((type = interpreter.printer.getExpression()) == Interpreter.APP)
			nrapp++;
		if (nrapp > 0)
			System.out.print("(");
		switch (type)
		{
			case Interpreter.NUM:
				System.out.print("" + interpreter.printer.getIntValue());
				break;
			case Interpreter.BOOL:
				System.out.print("" + interpreter.printer.getBoolValue());
				break;
			case Interpreter.CHAR:
				System.out.print("" + interpreter.printer.getCharValue());
				break;
			case Interpreter.FUNC:
				System.out.print("" + interpreter.printer.getFuncValue());
				break;
			case Interpreter.STRING:
				System.out.print("" + interpreter.printer.getStringValue());
				break;
			default:
				break;
		}
		for (int i = 0; i < nrapp; i++)
		{
			System.out.print(" ");
			printRes(interpreter);
		}
		if (nrapp > 0)
			System.out.print(")");
	}

	static void printEvalString(Interpreter inter)
	{
		try
		{
			printRes(inter);
		}
		catch (Exception ex)
		{
			// Errors from evaluation land here, because the printer drives evaluation as it reads
			// the result; ABORT messages are shown without a trace, other errors with one.
			inter.eval.reset();
			if (ex.getMessage() != null && ex.getMessage().startsWith("ABORT"))
				System.out.print(ex.getMessage());
			else
				ex.printStackTrace();
		}
	}

	private static void evalExpr(String expr, Interpreter inter, boolean echo)
	{
		try
		{
			if (echo)
				System.out.println(expr);
			inter.setExpression(expr);
			// Timing starts after parsing, so it covers evaluation and printing only.
			long t1 = System.currentTimeMillis();

			printEvalString(inter);

			long t2 = System.currentTimeMillis();
			long t3 = t2 - t1;
			// Shows the elapsed milliseconds with one decimal: 12345 ms gives 12 and (123 % 10) =
			// 3, printed as 12.3 s.
			System.out.println("\nTime = " + (t3 / 1000) + "." + ((t3 / 100) % 10) + " s");
			inter.eval.printmemstats();
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
		}

	}

}
