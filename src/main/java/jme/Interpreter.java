/*
 * Wires one evaluator to a parser and two printers and gives the front ends their entry points.
 * Definitions are loaded from a string, file or stream, then an expression is set and its result
 * is read through printer. The parser and both printers share the evaluator, which is itself
 * handed the parser and the debug printer. The integer constants are the type tags that the
 * printers' getExpression returns, and typeNames is indexed by them.
 */
package jme;

import java.io.InputStream;

public class Interpreter
{
	Evaluator eval;
	private Parse parser;
	public Printer printer;
	public Printer debugprinter;
	public static final int APP = 0;
	public static final int NUM = 1;
	public static final int BOOL = 2;
	public static final int CHAR = 3;
	public static final int FUNC = 4;
	public static final int STRING = 5;

	public static final String[] typeNames = new String[] { "APP", "NUM", "BOOL", "CHAR", "FUNC", "STRING" };

	public Interpreter(int memsize, int stacksize, int maxnrfuncs)
	{
		eval = new Evaluator(memsize, stacksize, maxnrfuncs);
		parser = new Parse(eval);
		printer = new Printer(eval);
		debugprinter = new Printer(eval);
		// The evaluator gets this printer with toplevelstring off, while printer has it switched
		// on for each new expression in setExpression.
		debugprinter.toplevelstring = false;

		eval.parser = parser;
		eval.printer = debugprinter;
	}

	public void setFunctions(String functions) throws Exception
	{
		// parse and compile a sapl input to functions definitions
		parser.readfuncsfromstring(functions);
	}

	public void setFile(String filename) throws Exception
	{
		// parse and compile a sapl input file to functions definitions
		parser.readfuncs(filename);
	}

	public void setInputStream(InputStream stream) throws Exception
	{
		// parse and compile a sapl input stream to functions definitions
		parser.readInputStream(stream);
	}

	public void setExpression(String expr) throws Exception
	{
		reset();
		int p = parser.readExpression(expr);
		eval.pushs(p);
		printer.toplevelstring = true;
	}

	public void setInput(String inp)
	{
		eval.input = inp;
	}

	public String getOutput()
	{
		return eval.output;
	}

	public void reset()
	{
		eval.reset();
	}

}
