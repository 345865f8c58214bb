/*
 * Reads function definitions from a file, stream or string into the evaluator's shared cell graph,
 * then rewrites those cells in a fixed series of passes. funcloop calls readFunc for each
 * definition, and readFunc uses readExp to build left-nested application cells (type 0) over name,
 * variable, number, char and string cells. substfuncs then resolves names to builtin types,
 * operator codes or function numbers. setSel marks selector and inline functions, setBIN turns
 * call chains into specialised node types, makePatterns splits conditional bodies, and setPFUNC
 * marks calls to multi-pattern functions. vars and nvar hold the names in scope while parsing, and
 * autovar decides whether identifiers are bound to them.
 */
package jme;

import java.io.InputStream;
import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;

public class Parse {

	/**
	 * Names in scope while parsing: a function's parameters, with let and local names shifted in
	 * front of them. A name's position here becomes the index stored in its type-14 variable cell.
	 */
	String[] vars = new String[128];
	int nvar;
	/**
	 * One bit per function number. setSel sets sfuncs for selector functions and setInline sets
	 * inlinefuncs. Each read method clears both before funcloop numbers functions from 0.
	 */
	BitSet sfuncs;
	BitSet inlinefuncs;
	/**
	 * Maps each function name to its index in funcs; funcloop rebuilds it and substfuncs reads it.
	 */
	Map funcnames = new TreeMap();	
	String [] localdeffuncs = new String[256];
	int nrlocaldeffuncs = 0;
	boolean hasLocalDef = false;
    /**
     * Cleared by readLocalFunc when its '=' is missing; readExp checks it right after the call.
     */
    boolean localok = true;

	SymTable symtable;
	Tokenizer tnz;
	/**
	 * Number of functions read by the current funcloop; the read methods copy it to ev.nof.
	 */
	int nof = 0;
	Evaluator ev; //contains the funcs and cells arrays
    boolean showErrors = true;

	public Parse(Evaluator ev2) {
		ev= ev2;
		symtable = new SymTable();		
		tnz = new Tokenizer();
		sfuncs = new BitSet(7000);
		inlinefuncs = new BitSet(7000);
	}

	/**
	 * Walks application cells (type 0) only and turns each name cell (15) whose symbol equals a
	 * name in vars into a variable cell (14) holding that name's index. readLet needs this because
	 * let bodies are read with autovar off.
	 */
	void setVars(int pr) {
		Reduct r = ev.cells[pr];
		switch (r.type) {
			case 0 :
				setVars(r.l);
				setVars(r.r);
				break;
			case 15 :
				{
					boolean found = false;
					int i = 0;
					// The loop stops one step past the first match, so the index is i - 1; a match
					// at vars[2] leaves i = 3 and l = 2.
					while (i < nvar && !found) {
					    found = vars[i].equals(symtable.get(r.l));
					    i++;
					}
					if (found) {
						ev.cells[pr].type = 14;
						ev.cells[pr].l = i - 1;
					}
					break;
				}
		}
	}

	boolean autovar = true;
	/* reads an application */
	int readExp(int prevop, int left) throws Exception {
		int pres;
		boolean found = false;
		tnz.gettoken();
		
		switch (tnz.tokentype) {
			case Eof :
				return left;
			case NewLine :
			      return left;
			case Lpar :
				// The parenthesised part is read from scratch and returns with Rpar current if it
				// is well formed.
				pres = readExp(-1, -1);
				if (left != -1)
					pres = makeApp(left, pres);
				if (tnz.tokentype != Token.Rpar) {
					tnz.perror("missing )");
					return -1;
				}
				return readExp(prevop, pres);
			case Rpar:
			      return left;
			case Comma :
				return left;			
			case Iden :
			    // readLet parses the rest of the expression, and its result is returned in place
			    // of left.
			    if (tnz.tokenstring.equals("let")) {
			      return readLet();      			      	
			    }
			    if (tnz.tokenstring.equals("in")) {
			      return left;			      			      	
			    }
		        			          
				// The identifier first becomes a name cell. When autovar is on, the first matching
				// entry in vars turns it into a variable cell, so let and local names, which sit
				// in front, shadow parameters.
				pres = ev.newR((byte) 15, symtable.insert(tnz.tokenstring), 0);
				
				if (autovar) {
					var:
						for (int i = 0; i < nvar; i++)
							if (found = vars[i].equals(tnz.tokenstring)) {
								ev.cells[pres].type = 14;
								ev.cells[pres].l = i;
								break var;
							}
				}
				
				if (left >= 0)
					pres = makeApp(left, pres);
				return readExp(prevop, pres);
			case Num :
				pres = ev.newR((byte) 17, tnz.tokenval, 0);
				
				if (left >= 0)
					pres = makeApp(left, pres);
				return readExp(prevop, pres);
			case Char :
				pres = ev.newR((byte) 18, tnz.tokenchar, 0);
				
				if (left >= 0)
					pres = makeApp(left, pres);
				return readExp(prevop, pres);
			case String :
				pres = makeString(tnz.tokenstring);
				if (left > 0)
					pres = makeApp(left, pres);
				return readExp(prevop, pres);

			case AnVar :
				// Anonymous variables are numbered past all named variables currently in scope.
				pres = ev.newR((byte) 14, nvar + tnz.tokenval, 0);
				
				if (left > 0)
					pres = makeApp(left, pres);
				return readExp(prevop, pres);
			 
			case Local :
			    // The local function's body runs to the end of the enclosing expression, so the
			    // result is returned without reading further.
			    pres = readLocalFunc();
			    if (!localok) {
			      tnz.perror("Error in local func");
			      return 0;
			    }
			    if (left >= 0)
					pres = makeApp(left, pres);
				return pres;
				
			default:
				tnz.perror("Unexpected token");
				return 0;
		}
	}

	/**
	 * Application cell: the function is on l and the argument on r.
	 */
	int makeApp(int l, int r) {
		return ev.newR((byte) 0, l, r);
	}

	/**
	 * Builds app(app(cons, hd), tl); the tail sits in the outer cell's r, which setTail and
	 * makeCharList overwrite.
	 */
	int makeList(int hd, int tl) {
		return ev.newR((byte) 0, ev.newR((byte) 0, ev.newR((byte) 15, symtable.insert("cons"),0), hd), tl);	
	}
	
	void setTail(int lst, int tl) {
		ev.cells[lst].r = tl;
	}

	/**
	 * Builds a cons list of char cells. Each new cell is linked in by overwriting r of the
	 * previous outer cell, and every tail starts at the one shared nil cell, which only the last
	 * cell keeps. For "ab": res = cons 'a' nil, then h2 = cons 'b' nil, then res.r = h2. An empty
	 * string returns nil itself.
	 */
	int makeCharList(String ts) {
		int k = 0;
		int nullist  = ev.newR((byte) 15, symtable.insert("nil"),0);
		if (ts.length() == 0) return nullist;
		int ch = ts.charAt(k);
		int res =  
			ev.newR((byte) 0, ev.newR((byte) 0, ev.newR((byte) 15, symtable.insert("cons"),0), ev.newR((byte) 18,ch,0)),nullist);
										 
		int h2,h1 = res;
		k++;
		for (k=1; k<ts.length(); k++) {
			ch = ts.charAt(k);
			h2 = makeList(ev.newR((byte) 18,ch,0),nullist);
			ev.cells[h1].r = h2;
			h1 = h2;
		}
		return res;
	}

    
    int makeString(String ts) {
      return ev.newSTRING(ts);      
    }

	/**
	 * The current token is the function name. The identifiers after it are stored in vars in order
	 * as parameters, and an Eq or Sel token must come next. The body is read up to the end of the
	 * line. nvar is reset afterwards, so later parsing starts with no names in scope.
	 */
	Func readFunc() throws Exception {
		hasLocalDef = false;
		String name = tnz.tokenstring;
		nvar = 0;
		tnz.gettoken();
		while (tnz.tokentype == Token.Iden) {
			vars[nvar++] = tnz.tokenstring;
			tnz.gettoken();
		}
		if (!(tnz.tokentype == Token.Eq|| tnz.tokentype == Token.Sel)) {
			tnz.perror("= expected");		
		}
		int body = readExp(-1, -1);
		Func res = new Func(name, nvar, body);
		nvar = 0;
		if (hasLocalDef) localdeffuncs[nrlocaldeffuncs++] = name;
		return res;
	}

	/**
	 * A positive shift moves the existing nvar names up by shift and puts lvars[0..shift-1] at the
	 * front, so new names get the lowest indices. A negative shift removes the first -shift names.
	 * Example: [x, y] shifted by 1 with [a] gives [a, x, y], and a shift of -1 restores [x, y].
	 */
	void shiftvars(int shift, String []lvars) {
		int i;

		if (shift > 0) {
			// Copies from the top down, so the overlapping move never overwrites an entry before
			// it has been copied.
			for (i = 1; i <= nvar; i++)
				vars[nvar -i +shift] = vars[nvar - i];
			for (i = 0; i < shift; i++)
				vars[i] = lvars[i];
			nvar += shift;
		} else {
			for (int k = 0; k < nvar; k++)
				vars[k] = vars[k-shift];
			nvar += shift;		  
		}
	}

	/**
	 * Reads parameter names up to '='. They are in scope only while the body is read. The result
	 * is a type-12 cell with the body on l and the parameter count on r, which makePats later adds
	 * to its local-variable count.
	 */
	int readLocalFunc() throws Exception {
        String [] lvars = new String[128];
        int nlvar = 0;      


        tnz.gettoken();
        while (tnz.tokentype == Token.Iden) {
            lvars[nlvar++] = tnz.tokenstring;
            tnz.gettoken();
        }    
        
        if (tnz.tokentype != Token.Eq) {
          tnz.perror("= expected");
          localok = false;
          return 0;
        }       
        
        shiftvars(nlvar, lvars);
        
        int body = readExp(-1, -1);

        shiftvars(-nlvar, lvars);        

        return ev.newR((byte) 12, body, nlvar);
	}	

      /**
       * Reverses the first nvars entries in place: [a, b, c] becomes [c, b, a].
       */
      void reverseVars(String []vars, int nvars) {
        int i;
        String tmp;
        
        for (i=0; i<nvars/2; i++) {
          tmp = vars[i];
          vars[i] = vars[nvars-i-1];
          vars[nvars-i-1]= tmp;
        }
      }

	/**
	 * Reads "name = expr" bindings separated by commas until "in", then reads the body. The result
	 * is a chain of type-16 cells: each l is a binding, the innermost r is the body, and the
	 * outermost cell's funcnr holds the binding count.
	 */
	int readLet() throws Exception {
		String []lvars = new String[64];
		int []bodies  = new int[64];
		boolean ready = false;
		int nrlet = 0;
	    // With autovar off, identifiers in the bindings stay name cells, since later let names are
	    // not in scope yet; setVars resolves them all once every name is in vars.
	    autovar = false;		

		while (!ready) {

		  tnz.gettoken();
		  if (tnz.tokentype != Token.Iden) { 
		    tnz.perror("identifier expected");
	        return 0;
		  }		 
		  lvars[nrlet] = tnz.tokenstring;	      
		  
		  tnz.gettoken();
		  if (tnz.tokentype != Token.Eq) {
		    tnz.perror("= expected");		  	  
		    return 0;
		  }

		  bodies[nrlet++] = readExp(-1, -1); 		  
		  // readExp stops on either "in" or a comma, and "in" is recognised by its token string.
		  if (tnz.tokenstring.equals("in")) ready = true;
		  else
			if (tnz.tokentype != Token.Comma) tnz.perror("',' or 'in' expected");
		}
	    autovar = true;	    

		// After the reversal, the last binding gets index 0. For "let a = .., b = .. in" the scope
		// becomes [b, a, params...].
		reverseVars(lvars, nrlet);		
		shiftvars(nrlet, lvars);

		for (int i = 0; i < nrlet; i++) {
		  setVars(bodies[i]);		  
		}

		int fbody = readExp(-1, -1);
     
        shiftvars(-nrlet,lvars);

        // The chain is built from the last binding outward, so bodies[0] ends up in the outermost
        // cell.
        int res = ev.newR((byte) 16, bodies[nrlet -1],fbody);
        for (int i = nrlet - 2; i >= 0; i--) 
          res = ev.newR((byte) 16, bodies[i],res);
        ev.cells[res].funcnr = (short) nrlet;		

        return res;
	}

	/**
	 * Single-binding form of readLet; it requires "in" right after the bound expression.
	 */
	int readLetold() throws Exception {
		String []lvars= new String[1];
		int body;
		tnz.gettoken();
		if (tnz.tokentype != Token.Iden) {
		  tnz.perror("identifier expected");
		  return 0;
		}
		lvars[0] = tnz.tokenstring;
		tnz.gettoken();
		if (tnz.tokentype != Token.Eq) {
			tnz.perror("= expected");
			return 0;
		}
		shiftvars(1, lvars);
	    autovar = false;	    
		body = readExp(-1, -1);
		
	    setVars(body);	    			

	    autovar = true;

        if (!tnz.tokenstring.equals("in")) {
			tnz.perror("in expected");
			return 0;
        }
        
        int fbody = readExp(-1, -1);
        shiftvars(-1,lvars);

        int res = ev.newR((byte) 16, body,fbody);
        return res;
	}

	/**
	 * Counts the applications (type 0 or 1) down the left spine. If the head is a variable, selnr
	 * becomes its index minus that depth and nrpatarg becomes the depth. For f x y z = z x y:
	 * depth 2, z has index 2, so selnr = 0 and nrpatarg = 2.
	 */
	void setPVar(Func f) {
		int body = f.body[0];
		int t = body;
		int depth = 0;

		while (ev.cells[t].type == 0 || ev.cells[t].type == 1) {
		    t = ev.cells[t].l;
		    depth++;
		}
		if (ev.cells[t].type == 14) {
			short pvar = (short) ev.cells[t].l;
			pvar -= depth;
			f.selnr = pvar;
			f.nrpatarg = depth;
		} else { 
			f.selnr = 0;
		}
	}

	boolean isselfunc(int funcnr) {
		return sfuncs.get(funcnr);		
	}

    boolean islocaldeffunc(String s) {
      for(int k=0; k<nrlocaldeffuncs; k++)
        if (localdeffuncs[k].equals(s)) return true;
      return false;
    }

	/**
	 * Copies an inline function body and replaces each variable cell with the matching argument
	 * cell, which is shared, not copied. Types below 8 copy both children, types 8 to 13 copy only
	 * l and keep r as data, and name cells are duplicated. Any other cell is shared as is.
	 */
	int copyinline(int pt, int []args, int nrargs) {
		Reduct t = cell(pt);
		int res;
		if (t.type < 8) {
			res = ev.newR(t.type, copyinline(t.l, args, nrargs), copyinline(t.r, args, nrargs), t.funcnr);			
		} else
			if (t.type < 14) {
				res=ev.newR(t.type, copyinline(t.l, args,nrargs),t.r, t.funcnr);
			} else
				if (t.type == 14) {
					// setBIN collects arguments from the top down, so args[0] is the last
					// argument. With 2 arguments, variable 0 maps to args[1], the first argument.
					res=args[nrargs-1-t.l];	
				}
				else if (t.type == 15)
					res=ev.newR((byte) 15,t.l,t.r,t.funcnr);
				else
					return pt;
		return res;
	}

	/* index of the function currently processed by setBIN */	
	int curfunc =0;

	/**
	 * Rewrites cells bottom-up. For an application it walks the left spine, processing each
	 * argument first. A call to an inline function with exactly its parameter count is overwritten
	 * with a copy of that function's body, and the copy is processed again. Operator calls and
	 * user-function calls are turned into node types chosen by argument count and selector status.
	 */
	void setBIN(int pred, Func []funcs) {
		int pappp = 0;
		Reduct red = cell(pred);
		switch (red.type) {
			case 0 :
				{
					int[] args = new int[100];
					int p = 0;
					int pt = pred;
					Reduct t = cell(pt);

					boolean pos_inline = true;
					
					while (t.type == 0) {
						setBIN(t.r, funcs);
						args[p++] = t.r;
						// pappp ends on the application cell just above the head, the one holding
						// the first argument.
						pappp = pt;
						pt = t.l;
						t = cell(pt);
					}

//					t is last in line
					if (pos_inline && t.type == 15
						&& inlinefuncs.get(t.funcnr)
						&& p == funcs[t.funcnr].nvar) {
						int newp = copyinline(funcs[t.funcnr].body[0], args, p);
						red.overwrite(cell(newp));
						setBIN(pred, funcs);
						return;
					}
					short ty = t.type;
					short funcnr = t.funcnr;
					if (ty == 23) { /* isOper */
						// Operator code 29 is excluded here and handled by the p > 1 branch below.
						if (p == 2 && funcnr != 29) {
							short dif = -12;
							if (funcnr == 30
								|| funcnr == 33
								|| funcnr == 35
								|| funcnr == 34
								|| funcnr == 40)
								red.funcnr = funcnr;
							else
								red.funcnr = (short) (funcnr + dif); 
							red.type = 3;
							// l takes the first argument and r the second.
							red.l = args[p -1];
							red.r = args[p -2];
							// When the second operand is a number cell, its constant is folded
							// into r. Both add and sub become code 24, sub with the constant
							// negated: "sub x 3" keeps r = -3. eq (17 - 12 = 5) becomes code 25.
							if (red.funcnr == 0 && cell(red.r).type == 17) {
								red.type = 13;
								red.funcnr = 24;
								red.r = cell(red.r).l;
							} else if (red.funcnr == 1 && cell(red.r).type == 17) {
								red.type = 13;
								red.funcnr = 24;
								red.r = -cell(red.r).l;
							} else if (red.funcnr == 5 && cell(red.r).type == 17) {
								red.type = 13;
								red.funcnr = 25;
								red.r = cell(red.r).l;
							}
						} else if (
							p == 1
								&& (funcnr == 28
									|| funcnr == 29
									|| funcnr == 27
									|| funcnr == 31
									|| funcnr == 32
									|| funcnr == 36
									|| funcnr == 37
									|| funcnr == 38
									|| funcnr == 41)) {
							red.funcnr = funcnr;
							red.type = 13;
							red.l = args[0];
						} else if (p > 1 && funcnr == 29) {
							// Only the innermost application above the head becomes a unary node,
							// and the outer applications stay in place.
							cell(pappp).funcnr = funcnr;
							cell(pappp).type = 13;
							cell(pappp).l = args[p - 1];
						}
					} else if (ty == 15) {
						// User function calls: two arguments give type 4 for a selector with two
						// pattern arguments, otherwise type 5. One argument gives type 9, with
						// selnr in r, or type 8. Other counts change only when a selector's arity
						// matches, giving type 1.
						if (p == 2) {
							if (isselfunc(t.funcnr) && funcs[t.funcnr].nrpatarg == 2) {
								red.type = 4;
							} else
								red.type = 5;
							red.funcnr = t.funcnr;
							red.l = args[p -1];
							red.r = args[p -2];
						} else if (p == 1) {
							if (isselfunc(t.funcnr) && funcs[t.funcnr].nrpatarg == 1) {
								red.type = 9;
								red.r = funcs[t.funcnr].selnr;
							} else
								red.type = 8;
							red.funcnr = t.funcnr;
							red.l = args[p -1];
						} else if (isselfunc(t.funcnr) && funcs[t.funcnr].nrpatarg == p) {
							red.type = 1;
							red.funcnr = funcs[t.funcnr].selnr;
						}
					}
					break;
				}

			case 12 :
				setBIN(red.l, funcs);
				break;
			case 15 :
				 // A selector with no pattern arguments that is named without arguments becomes
				 // type 21, carrying its selnr.
				 if (isselfunc(red.funcnr) && funcs[red.funcnr].nrpatarg == 0) {
					 red.type = 21;
					 red.r = funcs[red.funcnr].selnr;
				 }
				break;
			case 16 :
			    setBIN(red.l, funcs);
			    setBIN(red.r, funcs);
			    break;				 
		}
	}

	/**
	 * True when the head of the spine is a conditional (type 27, the type isSysFunc gives if, case
	 * and select).
	 */
	boolean isPatDef(int pt) {
		Reduct t = cell(pt);
		while (t.type == 0|| t.type == 1) {
			pt = t.l;
			t = cell(pt);
		}
		return t.type == 27;
	}

	boolean isPatDef(Func f) {
		return isPatDef(f.body[0]);
	}

	int npat = 0;

	/**
	 * Splits the conditional at pats[current_pat]. Its spine arguments are collected with tmp[0]
	 * as the last one. Every argument except the first is appended to pats at npat in source
	 * order, and the entry itself becomes the first argument (the root) or a type-11 cell holding
	 * it and the index of its first branch. Branches wrapped in type 12 are unwrapped and their
	 * parameter count is added to nrlvars. Branches that are conditionals are expanded
	 * recursively.
	 */
	void makePats(
		int[] pats,
		int[] nrlvars,
		int[] lastpats,
		int current_pat, int nlvar) {

		int nlpat = 0, tnlv = 0;
		int pt = pats[current_pat];
		Reduct t = cell(pt);
		int[] tmp = new int[128];
		
		while (t.type == 0 || t.type == 1) {
			tmp[nlpat++] = t.r;
			pt = t.l;
			t = cell(pt);
		}
		
		for (int i = 0; i < nlpat -1; i++) {
			// For "if c a b", tmp = [b, a, c] and nlpat = 3, so a and b are appended in that order
			// and c stays at current_pat.
			pats[npat +i] = tmp[nlpat -i -2];
		}
		if (current_pat != 0) {
			pats[current_pat] = ev.newR((byte) 11, tmp[nlpat -1], npat);
		} else
			pats[current_pat] = tmp[nlpat -1];
		// onpat keeps this level's start, because the recursive calls below advance npat.
		int onpat = npat;
		npat += nlpat - 1;

		for (int i = 0; i < nlpat -1; i++) {
			if (cell(pats[onpat + i]).type == 12) {
				tnlv = cell(pats[onpat +i]).r;
				pats[onpat + i] = cell(pats[onpat + i]).l;
				nrlvars[onpat + i] = nlvar + tnlv;
			} else {
				tnlv = 0;
				nrlvars[onpat + i] = nlvar;
			}

			if (isPatDef(pats[onpat + i])) {
				makePats(pats, nrlvars, lastpats, onpat + i,
							nlvar + tnlv);
				lastpats[onpat +i] = 0;
			} else
				lastpats[onpat + i] = 1;
		}

	}

	/**
	 * Slot 0 is the root, so npat starts at 1. f.body is replaced with the flattened branches,
	 * trimmed to npat entries, with per-slot local-variable counts and leaf flags. The work arrays
	 * hold at most 1000 slots.
	 */
	void makePatterns(Func f) {
		int[] pats = new int[1000];
		int[] nrlvars = new int[1000];
		int[] lastpats = new int[1000];
		npat = 1;
		int current_pat = 0;
		pats[0] = f.body[0];
		nrlvars[0] = 0;
		lastpats[0] = 0;
		makePats(pats, nrlvars, lastpats, current_pat,	0);
		int[] res = new int[npat];
		f.nrlvars = new int[npat];
		f.lastpats = new int[npat];
		f.npat = npat;
		for (int i = 0; i < npat; i++) {
			res[i] = pats[i];
			f.nrlvars[i] = nrlvars[i];
			f.lastpats[i] = lastpats[i];
		}
		f.body = res;
	}


	int getselnr(int e, Func[] funcs) {
		int pt= e;
		Reduct t= cell(pt);
		while (t.type == 0 || t.type == 1) {
			pt = t.l;
			t = cell(pt);
		}
		return funcs[t.funcnr].selnr;
	}



	/**
	 * A selector body applies a variable head to parameters 0..na-1 in order. The argument indices
	 * are checked from the last argument down: f x y z = z x y gives firstvar 1, then 0, and na =
	 * 2 = firstvar + 1. Any other shape falls back to the inline check.
	 */
	void setSel(Func f, int fnr) {
		int pt = f.body[0];
		Reduct t = cell(pt);
		int na = 0;
		int firstvar = -1;
		boolean ok = true;
		
		while (ok && t.type == 0 && cell(t.r).type == 14) {
			if (firstvar == -1)
				firstvar = cell(t.r).l;
			else
				ok = (cell(t.r).l == firstvar - na);
			pt = t.l;
			t = cell(pt);
			na++;
		}

		if (!ok || t.type != 14 || na != firstvar +1) {
			setInline(f, fnr);
		} else {
			sfuncs.set(fnr);
			setPVar(f);
		}
	}

	/**
	 * Inline when every argument on the spine is a variable cell, in any order, and the head is
	 * neither a conditional (27) nor a let (16). For example, g x y = add y x qualifies.
	 */
	void setInline(Func f, int funcnr) {
		int pt = f.body[0];
		Reduct t = cell(pt);

		boolean ok = true;
		
		while (ok && t.type == 0) {
			ok = cell(t.r).type == 14;
			pt = t.l;
			t = cell(pt);
		}
		if (ok && t.type != 27 && t.type != 16) {
			inlinefuncs.set(funcnr);
		}
	}

	void checkNestedSelectIf(int pred, boolean notnested) {
		int[] args = new int[100];
		int p = 0;
		int pt = pred;
		Reduct t = cell(pt);
		
		switch (t.type) {
			default :
				while (t.type == 0) {
					args[p++] = t.r;
					pt = t.l;
					t = cell(pt);
				}
				if (t.type == 27) {}
				break;
		}
	}

	/**
	 * Maps builtin names to cell types: both spellings of true and false share a type, and if,
	 * case and select all give the conditional type 27. A name that does not match returns ok =
	 * false.
	 */
	isSys isSysFunc(String n) {	 
		if (n.equals("true"))
			return new isSys(true, (short) 19);	
		if (n.equals("false"))
			return new isSys(true, (short) 20);	
		if (n.equals("True"))
			return new isSys(true, (short) 19);	
		if (n.equals("False"))
			return new isSys(true, (short) 20);	
		if (n.equals("if"))
			return new isSys(true, (short) 27);	
		if (n.equals("case"))
			return new isSys(true, (short) 27);	
		if (n.equals("select"))
			return new isSys(true, (short) 27);
		if (n.equals("string_update"))
			return new isSys(true, (short) 24);	
		if (n.equals("string_slice"))
			return new isSys(true, (short) 25);	
		
		return new isSys(false, (short) 20);
	}

	/**
	 * Returns the code for a binary operator name, or -1; substfuncs tests for >= 0. Both debug
	 * names map to 30.
	 */
	short isOper(String n) {
		short[] oper= new short [] {12,13,14,15,16,20,19,17,18,21,22,23,30,30,33,34,35,40};
		if (n.equals("add")) return oper[0];
		if (n.equals("sub")) return oper[1];
		if (n.equals("mult")) return oper[2];
		if (n.equals("div")) return oper[3];
		if (n.equals("mod")) return oper[4];
		if (n.equals("ge")) return oper[5];
		if (n.equals("gt")) return oper[6];
		if (n.equals("eq")) return oper[7];
		if (n.equals("neq")) return oper[8];
		if (n.equals("bitand")) return oper[9];
		if (n.equals("shiftleft")) return oper[10];
		if (n.equals("shiftright")) return oper[11];
		if (n.equals("sapldebug")) return oper[12];
		if (n.equals("sapldebug_sapldebug")) return oper[12];
		if (n.equals("string_create")) return oper[14];
		if (n.equals("string_select")) return oper[15];
		if (n.equals("string_append")) return oper[16];
		if (n.equals("fwrite")) return oper[17];
		return -1;
	}

	/**
	 * Returns the code for a one-argument operator name, or -1; some names share a code.
	 */
	short isSingOper(String n) {
		short[] oper= new short [] {27,28,29,29,31,31,36,32,37,38,41};	
		if (n.equals("toChar")) return oper[0];
		if (n.equals("toInt")) return oper[1];
		if (n.equals("string_to_graph")) return oper[2];
		if (n.equals("graph_to_sapl_string_string_to_graph")) return oper[3];
		if (n.equals("graph_to_string")) return oper[4];
		if (n.equals("graph_to_sapl_string_graph_to_sapl_string")) return oper[5];
		if (n.equals("strlen")) return oper[6];
		if (n.equals("_string_create")) return oper[7];
		if (n.equals("error")) return oper[8];
		if (n.equals("abort")) return oper[9];
		if (n.equals("fread")) return oper[10];
		return -1;
	}

	/**
	 * The passes must run in this order. Every name must be read before substfuncs can resolve
	 * forward references. setSel must come before setBIN, which reads sfuncs, inlinefuncs and
	 * selnr. makePatterns splits bodies that are already rewritten, and setPFUNC needs every
	 * function's npat. An exception from substfuncs is printed with the function name, and the
	 * loop goes on.
	 */
	void funcloop(Func []funcs) throws Exception {
		int i = 0;
		nof = 0;
		funcnames.clear();
		int prevnof = nof;
		tnz.line = 0;
		tnz.indent = 0;
		tnz.gettoken();
		while (tnz.tokentype == Token.NewLine) tnz.gettoken();
		while (tnz.tokentype != Token.Eof) {
			funcs[nof] = readFunc();
			// With a duplicate name, the later definition replaces the earlier one in funcnames.
			funcnames.put(funcs[nof].name, new Integer(nof));
			nof++;
			while (tnz.tokentype == Token.NewLine) tnz.gettoken();
		}
		for (i = prevnof; i < nof; i++) {
			try {
			   substfuncs(funcs[i].body[0], funcs);
			} catch (Exception ex) {System.out.println("In " + funcs[i].name +": " + ex.getMessage());} 
		}
		for (i = prevnof; i < nof; i++) setSel(funcs[i], i);
		for (i = prevnof; i < nof; i++) {
			curfunc = i;
			setBIN(funcs[i].body[0], funcs);
		}
		
		for (i = prevnof; i < nof; i++) {
			if (isPatDef(funcs[i]))
				makePatterns(funcs[i]);
		}

		for (i = prevnof; i < nof; i++) {
			int npat = funcs[i].npat;
			for (int l = 0; l < npat; l++) {
				setPFUNC(funcs[i].body[l], funcs);				
			}
		}		
	}

	/**
	 * Linear search by name; returns -1 and may print a message when the name is absent.
	 */
	short findfunc(String s, Func []funcs) throws Exception {
		for (short k = 0; k < nof; k++) {
			if (funcs[k].name.equals(s))
				return k;
		}
		if (this.showErrors) System.out.println("Function " + s + " not found");
		return -1;
	}

	/**
	 * Resolves name cells in place. Builtins take their cell type, operators become type 23 with
	 * their code, and user functions get their funcnr with r cleared. Unknown names become type 37
	 * and are reported. Builtins and operators are checked first, so they win over a user function
	 * with the same name.
	 */
	int substfuncs(int pred, Func []funcs) throws Exception {
	  short oper;
	  Integer fn;
		isSys issys;
		Reduct red = cell(pred);

		switch (red.type) {
			case 0 :
			case 1 :
			case 16:
				substfuncs(red.l, funcs);
				substfuncs(red.r, funcs);
				break;
			case 14:
			    break;
			case 12:
				substfuncs(red.l, funcs);				
				break;				
			case 15:
				/* check system functions here */
				if ((issys = isSysFunc(symtable.get(red.l))).ok) {
					red.type = (byte) issys.type;
				} else if (((oper = isOper(symtable.get(red.l))) >= 0) ) {
					/* isOper */
		           red.type = 23;
		           red.funcnr = oper;           
				} else if (((oper = isSingOper(symtable.get(red.l))) >= 0)) {
					/* isSingOper */
		           red.type = 23;
		           red.funcnr = oper;    
				}else {
					if ((fn = (Integer) funcnames.get(symtable.get(red.l))) != null) {
  				        red.funcnr= fn.shortValue(); 
  				        red.r = 0;
  				    } else {
					   red.type = 37;
                       System.out.println("Function " + symtable.get(red.l) + " not found.");
				    }
				}
				break;
			default :
				return pred;
		}
		return pred;
	}

	/**
	 * Marks calls to functions with more than one pattern: type 5 becomes 6, 8 becomes 10, and a
	 * bare name (15) becomes 22. Type 4 and 9 cells are left unchanged.
	 */
	int setPFUNC(int pred, Func []funcs) {
		Reduct red = cell(pred);

		switch (red.type) {
			case 0 :
			case 1 :
			case 3 :
			case 7 :
			case 16 :
				setPFUNC(red.l, funcs);
				setPFUNC(red.r, funcs);
				break;
			case 4 :
				setPFUNC(red.l, funcs);
				setPFUNC(red.r, funcs);
				break;
			case 5 :
				if (funcs[red.funcnr].npat > 1) {
					red.type = 6;
				}
				setPFUNC(red.l, funcs);
				setPFUNC(red.r, funcs);				
				break;
				
			case 8 :
			  if (funcs[red.funcnr].npat > 1) {
					red.type = 10;
				}
				setPFUNC(red.l, funcs);
				break;
				
			case 9 :
			case 12 :
				setPFUNC(red.l, funcs);
				break;
			case 11 :
			case 13 :
				setPFUNC(red.l, funcs);
				break;
			case 15 :
				if (funcs[red.funcnr].npat > 1)
					red.type = 22;
				break;
		}
		return pred;
	}


    /**
     * Prints the time taken to read and process the file.
     */
    void readfuncs(String ffile) throws Exception{
      long start = System.currentTimeMillis();
      sfuncs.clear();
      inlinefuncs.clear();
        
	  tnz.readFile(ffile);
      funcloop(ev.funcs);
      ev.nof = nof;
      
      System.out.println("Reading time " + (System.currentTimeMillis() - start) + " ms");
        
    }

    void readInputStream(InputStream stream) throws Exception {
      sfuncs.clear();
      inlinefuncs.clear();
      
	  tnz.readInputStream(stream);
      funcloop(ev.funcs);
      ev.nof = nof;
    }

    void readfuncsfromstring(String defs) throws Exception {
      
      sfuncs.clear();
      inlinefuncs.clear();
        
	  tnz.readString(defs);
      funcloop(ev.funcs);
      ev.nof = nof;        
    }

    /**
     * Parses one expression, discards any tokens left before Eof, then runs the name, call and
     * pattern passes against the functions read last. nvar is 0 here, so identifiers stay name
     * cells.
     */
    int readExpression(String line) throws Exception {
      int e;
      
      tnz.readString(line);
       e = readExp(-1, -1);
      if (tnz.tokentype!= Token.Eof) {               	
		while (tnz.tokentype != Token.Eof) tnz.gettoken();
	  }       
        substfuncs(e,ev.funcs);
        setBIN(e, ev.funcs);
        setPFUNC(e,ev.funcs);
	  			 
      return e;      
    }

	Reduct left(int i) {
		   return ev.cells[ev.cells[i].l];
	}

	Reduct right(int i) {
		   return ev.cells[ev.cells[i].r];
	}

	Reduct cell(int i) {
		 return ev.cells[i];
	}

	/**
	 * Pairs a flag saying whether a name is a builtin with the cell type to use for it.
	 */
	class isSys {
		boolean ok;
		short type;
		
		public isSys(boolean b, short t) {ok = b; type = t;}
	}
}
