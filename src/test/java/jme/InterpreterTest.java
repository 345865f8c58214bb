/*
 * Tests the interpreter directly: load builds an Interpreter with fixed sizes and compiles a
 * program text, and eval sets an expression and renders the result with the interpreter's printer,
 * so expectations are the text printRes2String builds. One Interpreter serves several evaluations
 * in a row. Constructed values print as parenthesised applications, and a string that is the whole
 * result prints without quotes. Abort and parse errors come back as exceptions whose messages are
 * compared.
 */
package jme;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterpreterTest
{
	/**
	 * Lists are functions: Nil gives its first extra argument, and Cons x xs applies the second to
	 * x and xs; select is given a value for Nil and a local function (\x xs = ...) for Cons. from
	 * never ends on its own, so take must stop it before it is walked in full.
	 */
	static final String LISTS = "Nil f g = f\nCons x xs f g = g x xs\n"
			+ "sum l = select l 0 (\\x xs = add x (sum xs))\n"
			+ "from n = Cons n (from (add n 1))\n"
			+ "take n l = if (eq n 0) Nil (take2 n l)\n"
			+ "take2 n l = select l Nil (\\x xs = Cons x (take (sub n 1) xs))\n";

	static Interpreter load(String program) throws Exception
	{
		Interpreter inter = new Interpreter(100000, 10000, 100);
		inter.setFunctions(program);
		return inter;
	}

	static String eval(Interpreter inter, String expression) throws Exception
	{
		inter.setExpression(expression);
		return inter.printer.printRes2String();
	}

	static String eval(String program, String expression) throws Exception
	{
		return eval(load(program), expression);
	}

	@Test
	public void arithmeticAndComparisons() throws Exception
	{
		Interpreter inter = load("apply f a b = f a b\nminus3 x = sub x 3\nis0 x = eq x 0\n");
		assertEquals("11", eval(inter, "add 5 6"));
		// (1 - 5) * (9 / 3) = -4 * 3 = -12.
		assertEquals("-12", eval(inter, "mult (sub 1 5) (div 9 3)"));
		assertEquals("2", eval(inter, "mod 17 5"));
		assertEquals("4", eval(inter, "minus3 7"));
		// -2 is read as one Num token, since the Tokenizer takes a minus directly followed by a
		// digit as part of the number.
		assertEquals("true", eval(inter, "is0 (add -2 2)"));
		assertEquals("false", eval(inter, "gt 2 3"));
		assertEquals("true", eval(inter, "ge 3 3"));
		assertEquals("true", eval(inter, "neq 1 2"));
		// A built-in passed as an argument and applied inside a user function: sub 10 3 gives 7.
		assertEquals("7", eval(inter, "apply sub 10 3"));
		assertEquals("false", eval(inter, "apply eq 1 2"));
		// bitand 7 13 = 5, and shifting 5 left by one gives 10.
		assertEquals("10", eval(inter, "shiftleft (bitand 7 13) 1"));
	}

	@Test
	public void ifAndCase() throws Exception
	{
		Interpreter inter = load("fac n = if (eq n 0) 1 (mult n (fac (sub n 1)))\n"
				+ "sign n = if (gt n 0) 1 (case (eq n 0) 0 -1)\n");
		assertEquals("3628800", eval(inter, "fac 10"));
		assertEquals("1", eval(inter, "sign 5"));
		assertEquals("0", eval(inter, "sign 0"));
		assertEquals("-1", eval(inter, "sign -5"));
	}

	@Test
	public void constructorsAreSelectedWithLocalFunctions() throws Exception
	{
		Interpreter inter = load(LISTS);
		assertEquals("5050", eval(inter, "sum (take 100 (from 1))"));
		assertEquals("(Cons 1 (Cons 2 Nil))", eval(inter, "take 2 (from 1)"));
		assertEquals("0", eval(inter, "sum Nil"));
	}

	@Test
	public void letBindingsUseEachOther() throws Exception
	{
		// a refers to b, bound after it: pair 2 gives a = 2 + 10 = 12 and 12 * 10 = 120.
		assertEquals("120", eval("pair x = let a = add x b, b = 10 in mult a b\n", "pair 2"));
		// xs is bound in terms of itself, giving an endless list of ones, of which take keeps two.
		assertEquals("(Cons 1 (Cons 1 Nil))", eval(LISTS + "ones = let xs = Cons 1 xs in xs\n", "take 2 ones"));
	}

	@Test
	public void stringsAndChars() throws Exception
	{
		Interpreter inter = load("");
		assertEquals("e", eval(inter, "string_select \"hello\" 1"));
		// Indices start at 0 and the end index is included: positions 1 to 3 of hello give ell.
		assertEquals("ell", eval(inter, "string_slice \"hello\" 1 3"));
		// A slice wholly past the end gives the empty string.
		assertEquals("", eval(inter, "string_slice \"hello\" 7 9"));
		assertEquals("5", eval(inter, "strlen (string_append \"he\" \"llo\")"));
		// string_create gives AAA; updating index 1 with toChar 66 gives ABA.
		assertEquals("ABA", eval(inter, "string_update (string_create 3 'A') 1 (toChar 66)"));
		assertEquals("97", eval(inter, "toInt 'a'"));
		// The expected comma matches 300 taken modulo 256, which is 44, the code of a comma.
		assertEquals(",", eval(inter, "toChar 300"));
		// The Sapl text is two adjacent literals, "a\"b" and "\n", whose escapes the Tokenizer
		// turns into a, a quote, b and a newline; as the whole result the string is printed
		// unquoted and unescaped.
		assertEquals("a\"b\n", eval(inter, "string_append \"a\\\"b\"\"\\n\""));
	}

	@Test
	public void graphToStringIsReadBackByStringToGraph() throws Exception
	{
		Interpreter inter = load(LISTS);
		// Inside a structure graph_to_string quotes the string and escapes its quote, as
		// Printer.quoteString does.
		assertEquals("(Cons 1 (Cons \"a\\\"b\" Nil))", eval(inter, "graph_to_string (take 2 (Cons 1 (Cons \"a\\\"b\" Nil)))"));
		// The text is parsed back into a list of 1 and 2, whose sum is 3.
		assertEquals("3", eval(inter, "sum (string_to_graph (graph_to_string (take 2 (from 1))))"));
		// A lone string is quoted by graph_to_string and read back to plain a b.
		assertEquals("a b", eval(inter, "string_to_graph (graph_to_string \"a b\")"));
		assertEquals("42", eval(inter, "graph_to_string 42"));
	}

	@Test
	public void abortGivesItsMessage() throws Exception
	{
		Interpreter inter = load("check n = if (gt n 0) n (abort \"not positive\")\n");
		assertEquals("1", eval(inter, "check 1"));
		try
		{
			eval(inter, "check 0");
		}
		catch (Exception ex)
		{
			// abort becomes an exception whose message is ABORT followed by its text; returning
			// here is the pass, and reaching the throw below means nothing aborted.
			assertEquals("ABORT not positive", ex.getMessage());
			return;
		}
		throw new AssertionError("no abort");
	}

	@Test
	public void parseErrorsNameTheLine() throws Exception
	{
		try
		{
			load("one = 1\n\nf x = add (x 1\n");
		}
		catch (Exception ex)
		{
			assertEquals("line 3: missing )", ex.getMessage());
			return;
		}
		throw new AssertionError("no parse error");
	}

	@Test
	public void indentedLineContinuesTheDefinition() throws Exception
	{
		// The indented lines continue f's definition even across the blank line, because the
		// Tokenizer skips all whitespace before measuring where the next line starts; g at the
		// left margin ends it. f 3 = add 3 (add 1 2) = 6.
		assertEquals("6", eval("|| comment\nf x = add x\n  (add\n\n     1 2)\ng = 1\n", "f 3"));
	}
}
