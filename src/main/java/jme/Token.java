package jme;

/**
 * The kinds of token that the Tokenizer gives and Parse reads.
 */
public enum Token
{
	/**
	 * Sel is :=, Local is a backslash, AnVar is $ followed by digits.
	 */
	Eof, NewLine, Lpar, Rpar, Comma, Eq, Sel, Iden, Num, Char, String, AnVar, Local
}
