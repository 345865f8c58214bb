package jme;

import java.io.Serializable;

public class Func implements Serializable
{
	// A Function definition
	// It gets the name : name
	// the number of variables : nvar
	// the number of patterns : npat
	// the right hand sides : int[]

	short selnr;
	int nvar; // number of arguments
	int npat; // number of patterns for this function
	int nrpatarg;
	String name; // Name of definition
	int[] body; // right hand pattern elms for each pattern
	int[] nrlvars;
	int[] lastpats;
	int used;

	/**
	 * Builds a definition with one right-hand side r.
	 */
	public Func(String n, int nv, int r)
	{
		// single-pattern definition
		name = n;
		nvar = nv;
		body = new int[1];
		body[0] = r;
		npat = 1;
		selnr = -1; // not used
		used = 0;
	}

	/**
	 * The pattern array is kept, not copied, and npat equals its length; selnr is left at 0 here,
	 * unlike the single-pattern constructor.
	 */
	public Func(String n, int nv, int[] pats)
	{
		name = n;
		nvar = nv;
		npat = pats.length;
		body = pats;
		used = 0;
	}

}
