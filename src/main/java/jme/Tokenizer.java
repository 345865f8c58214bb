package jme;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Splits a program text into the tokens that Parse reads. tokenstring holds the text of every
 * token; a Num or AnVar also gives tokenval, a Char tokenchar, a String its text without quotes.
 */
public class Tokenizer
{
	Token tokentype;
	String tokenstring;
	int tokenval;
	int tokenchar;
	int line;
	int indent;

	private String text = "";
	private int pos;
	private int pendinglines;

	public void readFile(String filename) throws Exception
	{
		readInputStream(new FileInputStream(filename));
	}

	public void readInputStream(InputStream stream) throws Exception
	{
		readString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		stream.close();
	}

	public void readString(String s)
	{
		text = s;
		pos = 0;
		line = 0;
		pendinglines = 0;
	}

	public void perror(String msg) throws Exception
	{
		throw new Exception("line " + (line + 1) + ": " + msg);
	}

	/**
	 * False past the end of text, so lookahead needs no bounds check.
	 */
	private boolean at(int k, String chars)
	{
		return k < text.length() && chars.indexOf(text.charAt(k)) >= 0;
	}

	private boolean digitAt(int k)
	{
		return k < text.length() && Character.isDigit(text.charAt(k));
	}

	public void gettoken() throws Exception
	{
		// The lines that a NewLine passed are counted from the next token on, so an error found
		// at the NewLine names the line it ends.
		line += pendinglines;
		pendinglines = 0;
		while (pos < text.length())
		{
			char c = text.charAt(pos);
			// A || comment runs up to the line break but leaves it, so the break is still handled
			// below.
			if (text.startsWith("||", pos))
			{
				while (pos < text.length() && text.charAt(pos) != '\n')
					pos++;
			}
			else if (c == '\n')
			{
				// The line break ends the definition, unless the next line that is not blank
				// starts further right than indent: then that line continues it.
				int p = pos, linestart = pos, lines = 0;
				while (p < text.length() && Character.isWhitespace(text.charAt(p)))
				{
					if (text.charAt(p++) == '\n')
					{
						lines++;
						linestart = p;
					}
				}
				pos = p;
				// p - linestart is the column of the first non-blank character. With indent 0, a
				// next line starting at column 2 continues the definition.
				if (p == text.length() || p - linestart <= indent)
				{
					pendinglines = lines;
					tokentype = Token.NewLine;
					tokenstring = "\n";
					return;
				}
				line += lines;
			}
			else if (Character.isWhitespace(c))
				pos++;
			else
				break;
		}

		int start = pos;
		tokenval = 0;
		if (pos == text.length())
			tokentype = Token.Eof;
		else if (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')
		{
			while (++pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || at(pos, "_.")))
				;
			tokentype = Token.Iden;
		}
		else if (digitAt(pos) || at(pos, "-$") && digitAt(pos + 1))
		{
			while (digitAt(++pos))
				;
			tokentype = at(start, "$") ? Token.AnVar : Token.Num;
			// Beyond int range, parseInt throws NumberFormatException.
			tokenval = Integer.parseInt(text.substring(at(start, "$") ? start + 1 : start, pos));
		}
		else if (at(pos, "'"))
		{
			pos++;
			tokenchar = readChar();
			if (!at(pos++, "'"))
				perror("' expected");
			tokentype = Token.Char;
		}
		else if (at(pos, "\""))
		{
			StringBuilder sb = new StringBuilder();
			pos++;
			// An unclosed string reaches the end check in readChar.
			while (!at(pos, "\""))
				sb.append(readChar());
			pos++;
			tokentype = Token.String;
			tokenstring = sb.toString();
			// Returns here so tokenstring keeps the unescaped text, not the source with quotes.
			return;
		}
		else if (text.startsWith(":=", pos))
		{
			pos += 2;
			tokentype = Token.Sel;
		}
		else if (at(pos, "(),=\\"))
		{
			Token[] kinds = { Token.Lpar, Token.Rpar, Token.Comma, Token.Eq, Token.Local };
			tokentype = kinds["(),=\\".indexOf(text.charAt(pos++))];
		}
		else
			perror("unexpected character " + text.charAt(pos));
		tokenstring = text.substring(start, pos);
	}

	/**
	 * Reads one character of a char or string literal, taking the escapes \n \r \t \\ \" \'.
	 */
	private char readChar() throws Exception
	{
		if (pos >= text.length())
			perror("unexpected end of input");
		char c = text.charAt(pos++);
		if (c != '\\')
			return c;
		int k = pos < text.length() ? "nrt\\\"'".indexOf(text.charAt(pos++)) : -1;
		if (k < 0)
			perror("unknown escape");
		return "\n\r\t\\\"'".charAt(k);
	}
}
