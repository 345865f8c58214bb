package jme;

/**
 * Reads the evaluated expression node by node from the evaluator. A string that is the whole
 * result is given as plain text while toplevelstring is true; every other string is given quoted,
 * so that the printed text can be read back.
 */
public class Printer
{
	private Evaluator eval;
	public boolean toplevelstring = true;
	private boolean quoted;

	public Printer(Evaluator eval)
	{
		this.eval = eval;
	}

	public int getExpression() throws Exception
	{
		// Only the first node read can be the whole result.
		quoted = !toplevelstring;
		toplevelstring = false;
		return eval.getExpression();
	}

	public int getIntValue()
	{
		return eval.getIntValue();
	}

	public boolean getBoolValue()
	{
		return eval.getBoolValue();
	}

	public char getCharValue()
	{
		return eval.getCharValue();
	}

	public String getFuncValue()
	{
		return eval.getFuncValue();
	}

	public String getStringValue()
	{
		// quoted comes from the last getExpression: a string is quoted unless it was the first
		// node read.
		return quoted ? quoteString(eval.getStringValue()) : eval.getStringValue();
	}

	/**
	 * The parenthesised form of ClientApplet's printRes2String, read from this printer.
	 */
	public String printRes2String() throws Exception
	{
		int nrapp = 0;
		String res = "";
		int type;
		// Each APP read before the head adds one argument, printed after the head by a recursive
		// call: Cons 1 Nil reads two APPs and gives (Cons 1 Nil).
		while ((type = getExpression()) == Interpreter.APP)
			nrapp++;
		if (nrapp > 0)
			res += "(";
		switch (type)
		{
			case Interpreter.NUM:
				res += getIntValue();
				break;
			case Interpreter.BOOL:
				res += getBoolValue();
				break;
			case Interpreter.CHAR:
				res += getCharValue();
				break;
			case Interpreter.FUNC:
				res += getFuncValue();
				break;
			case Interpreter.STRING:
				res += getStringValue();
				break;
			default:
				break;
		}
		for (int i = 0; i < nrapp; i++)
			res += " " + printRes2String();
		if (nrapp > 0)
			res += ")";
		return res;
	}

	/**
	 * Quotes s and escapes it so that the Tokenizer reads it back as one string literal.
	 */
	public String quoteString(String s)
	{
		StringBuilder buf = new StringBuilder("\"");
		for (char c : s.toCharArray())
		{
			// Position k in both strings pairs a character with its escape letter; these are the
			// same pairs that readChar in Tokenizer decodes.
			int k = "\\\"'\n\r\t".indexOf(c);
			buf.append(k < 0 ? String.valueOf(c) : "\\" + "\\\"'nrt".charAt(k));
		}
		return buf.append('"').toString();
	}
}
