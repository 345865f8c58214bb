package jme;

/**
 * One cell of the graph: its type, the collector's mark, two fields that hold cell indices or
 * values, and the number of a function or operator.
 */
public class Reduct
{
	byte type;
	byte m;
	int l;
	int r;
	/**
	 * A short, so function numbers above 32767 do not fit.
	 */
	short funcnr;

	/**
	 * A redex is overwritten by its result; its mark stays.
	 */
	void overwrite(Reduct other)
	{
		type = other.type;
		l = other.l;
		r = other.r;
		funcnr = other.funcnr;
	}
}
