package jme;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

// the reduction machine

public class Evaluator {
   
  int nof;			// number of functions defined
  int inof;
  Func[] funcs;			// array of functions
  int maxnrfuncs;		// maximum nr of functions
  
  int top;			// stack pointer offset
  int etop;			// offset to the top of frame stack
  int stlen;			// stack length
  int[] stack;			// the stack, containing cell numbers, pointing to cells 
  				//   where actual information is stored.
  Reduct[] cells;		// cells for constructing parse tree for the expression 
  				//   to be reduced.
  int curloc;			// offset to the first potentially free cell
  int curstring;		// offset to the first potentially free string
  int blocklen;			// number of cells in cell space, 
  				//   i.e. length of cells array
  int totcells;			// number of cells in cell space, i.e.
  				///   length of cells array
  int numfreecells;		// number of cells available for constructing 
  				//   expression parse tree, 
  				//   reduced by additional expression, 
  				//   augmented by cell reclaimed by GC  
  int nrfreestrings;

  int maxstrings = 10000;
  
  byte markval;			// markvalue, see GC
  int ngc = 0;			// to print number of ggc calls
  int marked;			// used for counting live cells
  int maxheap = 0;		// to print maximum nr of used cells after GC
  int totgctime = 0;		// to print the total time spent on GC
  int maxstack = 0;		// to print maximum stack size 
  int maxestack = 0;            // to print maximum explicit stack (frame stack) size
  int maxnrallocstrings = 0;	// to print maximum nr of allocated strings

  static final int NORMAL = 0;
  static final int RETURN = 1;
  
  // frames for simulation of function calls
  Frame[] framestack;
  
  int framebottom = 0;
  int stackbottom = 0;		// used for nested calls, from primitive
  				// functions

  String modname = "unknown";

  Parse parser;		// parser used for evaluating strings
  Printer printer;	// used for printing graphs to strings
  
  char cstrings[][];			// strings created in the expression tree
  byte stringmarks[];			// for garbage collection
  int stringlengths[];			// lengths of the strings
  
  int nrstrings = 0;		

  String abort_message;

  long createdcells = 0;
   
  String input;
  String output;

  // names of the operators, indexed by funcnr
  String[] opnames = {"BADD", "BSUB", "BMULT", "BDIV", "BMOD", "BEQ", "BNEQ", "BGT", "BGE", "BBNAD", "BSLEFT",
      "BSRIGHT", "add", "sub", "mult", "div", "mod", "eq", "neq", "gt", "ge", "bitand", "shiftleft", "shiftright",
      "CADD", "CEQ", "reserve", "tochar", "toint", "evalexp", "debug", "string_to_graph", "_STRCREATE",
      "STRCREATE", "STRSELECT", "STRAPP", "STRLEN", "error", "abort", "shared", "fwrite", "fread"};

  // names of the cell types, indexed by type
  String[] type_names = {"APP", "SAPP", "CAPP", "BINOPER", "SELB", "BFUNC", "BPFUNC", "CONS", "OFUNC", "SELO",
      "OPFUNC", "CASE", "ANON", "SINGOPER", "VAR", "FUNC", "LOCAL", "NUM", "CHARC", "TRUE", "FALSE", "SFUNC",
      "PFUNC", "OPER", "STRUPDATE", "STRSLICE", "STRING", "PATDEF"};
  
  /**
   * create an evaluator, which incorporates cell space and stack space
   * @param memsize The number of cells to be allocated
   * @param stlen The maximum stack height
   * @param maxnrfuncs The maximum number of functions
   */
  
  public Evaluator(int memsize, int stlen, int maxnrfuncs) {
    funcs = new Func[maxnrfuncs];
    inof = 0;
    
    this.maxnrfuncs = maxnrfuncs;
    
    top = 0;
    etop = 0;
    this.stlen = stlen;
    blocklen = memsize;
    cells = new Reduct[blocklen];
    
    for (int i=0; i<cells.length; i++) {
      cells[i] = new Reduct();
    }
    
    stack = new int[stlen];
    framestack = new Frame[stlen];
    
    cstrings = new char[maxstrings][];
    stringmarks = new byte[maxstrings];
    stringlengths = new int[maxstrings];
    
    for (int i=0; i<stringmarks.length; i++) {
      stringmarks[i] = 0;
    }
    
    for (int i=0; i<framestack.length; i++) {
      framestack[i] = new Frame();
    }
    
    totcells = blocklen;
    numfreecells = (totcells);
    nrfreestrings = maxstrings;
    
    // cell 0 is not used
    
    curloc = 1;
    markval = 1;

    // string 0 is not used
    
    curstring = 1;
  }
  
  // ---------------------------------------------------------------------
  // Stack versions of get, pop, push etc. 
  // ---------------------------------------------------------------------
  
  void pushs(int r) {
    stack[top++] = r;
  }
  
  int get(int i) {
    return stack[top-1-i];
  }
  
  int pops() {
    return stack[--top];
  }
  
  void pop(int i) {
    top -= i;
  }
  
  /*
    Utility functions
   */
  
  int slice(char[] sb, int length, int from, int to) {
    if (from >= to || from >= length || to <= 0) {
      return newSTRING(new char[0], 0);
    }
    
    if (to > length) {
      to = length;
    }

    // check negative from !!

    if (from < 0) {
      from = 0;
    }
    
    char[] res = new char[to - from];
    
    for (int i = 0; i < to - from; i++) { 
      res[i] = sb[from + i];
    }
    
    return newSTRING(res, to - from);
  }
  
  
  char[] concat(char[] f, int lengthf, char[] s, int lengths) {
    char[] res = new char[lengthf + lengths];
    
    for (int i = 0; i < lengthf; i++) {
      res[i] = f[i];
    }
    
    for (int i = 0; i < lengths; i++) {
      res[i + lengthf] = s[i];
    }
    
    return res;     
  }
  
  
  // ---------------------------------------------------------------------
  // push frames for neval, to evaluate subexpressions 
  // ---------------------------------------------------------------------

  void pushframe(int pr) {
    framestack[etop].state = UP;
    framestack[etop].t = cells[pr];
    framestack[etop].pt = pr;
    framestack[etop].res = cells[pr];
    framestack[etop].pres = pr;
    framestack[etop++].na = 0;
  }
  
  Frame setframe(int pr) {
    framestack[etop].state = UP;
    framestack[etop].t = cells[pr];
    framestack[etop].pt = pr;
    framestack[etop].res = cells[pr];
    framestack[etop].pres = pr;
    framestack[etop].na = 0;
    return framestack[etop++];
  }
  
  /**
   * states of a frame, also directions in prmark
   */

  static final int UP = 0;
  static final int DOWN = 1;

  // marks used by prmark

  static final byte MARK1 = 0;
  static final byte MARK2 = 1;
  static final byte LEFT = 2;
  static final byte RIGHT = 3;

  int apps2go = 0;         // pending application results of getExpression
  int func2go = 0;         // pending function results of getExpression
  int intvalue;            // for holding integer and char values using  
  boolean boolvalue;       // getExpression, idem for boolean values
  String funcname;         // for holding function names using getExpression
  String stringvalue;      // for holding string values using getExpression

  // for debugging
  
  String[] stack_trace = new String[30];
  int stp = 0;

  public String getFuncValue() {
    return funcname;
  }
  
  public String getStringValue() {
    return stringvalue;
  }

  public int getIntValue() {
    return intvalue;
  }

  public boolean getBoolValue() {
    return boolvalue;
  }

  public char getCharValue() {
    return (char) intvalue;
  }

  
  // ---------------------------------------------------------------------
  
  class Frame {
    int state;
    Reduct res;
    Reduct t;
    int pres;
    int pt;
    int na;
    Func f;
  }
    
  void printStackTrace() {

    System.out.println("printing stack trace, current stack size: " + etop);

    // print at most the last 50 frames
    
    for (int k = 1; k <= 50; k++) {
      if (etop - k >= 0 && (framestack[etop - k].f != null)) {
	System.out.println(framestack[etop - k].f.name);
      }
    }

  }

  // -------------------------------------------------------------------------
  // the evaluator: evaluates the expression of the top frame, simulating
  // recursive calls with the frame stack
  // -------------------------------------------------------------------------

  int neval() throws Exception {
    int pat = 0;    
    Frame frame = framestack[etop-1];
    
    while (true) {
      // see if a recursive evaluation of a subexpression has finished
      
      if (frame.state == DOWN) {
	Reduct res;
	
	switch (frame.res.type) {
	case 6:   // BPFUNC
	case 10:  // OPFUNC
	case 22:  // PFUNC
	  res = framestack[etop].res;
	  frame.state = UP;
	  switch (res.type) {
	  case 4:   // SELB
	    pushs (res.r);
	    pushs (res.l);
	    break;
	  case 9:   // SELO
	    pushs (res.l);
	    break;
	  default:
	    // Unwinds the evaluated spine, pushing the arguments so the selected pattern body can bind
	    // them.
	    while (res.type == 0 || res.type == 1) {   // APP, SAPP
	      pushs (res.r);
	      res = cells[res.l];
	    }
	    break;
	  }
	  frame.pres = copysubsthead (frame.f.body[pat+1]);
	  frame.res = cells[frame.pres];
	  // When lastpats is positive this is the last pattern step: the arguments and locals are
	  // dropped and the result is written into the original redex.
	  if (frame.f.lastpats[pat+1] > 0) {
	    pop (frame.f.nvar + frame.f.nrlvars[pat+1]);
	    frame.na -= frame.f.nvar;
	    frame.t.overwrite( frame.res );
	  }
	  continue;
	case 11: { // CASE
	  res = framestack[etop].res;
	  frame.state = UP;
	  int selnr = frame.res.r;
	  switch (res.type) {
	  case 4:   // SELB
	    pushs (res.r);
	    pushs (res.l);
	    break;
	  case 9:   // SELO
	    pushs (res.l);
	    break;
	  default:
	    while (res.type == 0 || res.type == 1) {   // APP, SAPP
	      pushs (res.r);
	      res = cells[res.l];
	    }
	    break;
	  }
	  frame.pres = copysubsthead (frame.f.body[pat+selnr]);
	  frame.res = cells[frame.pres];
	  if (frame.f.lastpats[pat+selnr] > 0) {
	    pop (frame.f.nvar + frame.f.nrlvars[pat+selnr]);
	    frame.na -= frame.f.nvar;
	    frame.t.overwrite( frame.res );
	  }
	  continue;
	}
	case 24:  // STRUPDATE
	  frame.state = UP;
	  cstrings[cells[get(0)].l][cells[get(1)].l] = (char) cells[get(2)].l;
	  frame.t.overwrite(cells[get(0)]);
	  pop(3);
	  // Leaving a frame: continue with the parent unless the outermost frame of this neval call
	  // was reached.
	  if (--etop > framebottom) {
	    frame = framestack[etop-1];
	    continue;
	  }
	  return 0;
	case 25:  // STRSLICE
	  frame.state = UP;
	  // STRSLICE is inclusive of the upper index, hence the plus 1; e.g. from 1 to 3 on "hello"
	  // gives "ell".
	  frame.t.overwrite(cells[slice(cstrings[cells[get(0)].l], stringlengths[cells[get(0)].l], 
	      cells[get(1)].l, cells[get(2)].l + 1)]);

	  pop(3);
	  
	  if (--etop > framebottom) {
	    frame = framestack[etop-1];
	    continue;
	  }
	  return 0;
	default:
	  // operators
	  frame.state = UP;
	  switch (frame.res.funcnr) {
	  case 0:   // BADD
	    frame.t.type = 17;
	    // Operator cells hold their operand cells in l and r; the result overwrites the redex as a
	    // NUM. Java int arithmetic wraps on overflow, and division or mod by zero throws
	    // ArithmeticException.
	    frame.t.l = cells[frame.t.l].l + cells[frame.t.r].l;
	    break;
	  case 1:   // BSUB
	    frame.t.type = 17;
            frame.t.l = cells[frame.t.l].l - cells[frame.t.r].l;
	    break;
	  case 2:   // BMULT
	    frame.t.type = 17;
	    frame.t.l = cells[frame.t.l].l * cells[frame.t.r].l;
	    break;
	  case 3:   // BDIV
	    frame.t.type = 17;
	    frame.t.l = cells[frame.t.l].l / cells[frame.t.r].l;
	    break;                    
	  case 4:   // BMOD
	    frame.t.type = 17;
	    frame.t.l = cells[frame.t.l].l % cells[frame.t.r].l;
	    break;                    
	  case 5:   // BEQ
	    if (cells[frame.t.l].l == cells[frame.t.r].l) { 
	      frame.t.type = 19; 
	      // pat tells the calling CASE frame which branch to take: 0 for true, 1 for false.
	      pat = 0; 
	    } 
	    else { 
	      frame.t.type = 20; 
	      pat = 1; 
	    }
	    break;
	  case 6:   // BNEQ
	    if (cells[frame.t.l].l != cells[frame.t.r].l) { 
	      frame.t.type = 19; 
	      pat = 0; 
	    } 
	    else { 
	      frame.t.type = 20; 
	      pat = 1; 
	    }
	    break;
	  case 7:   // BGT
	    if (cells[frame.t.l].l > cells[frame.t.r].l) { 
	      frame.t.type = 19; 
	      pat = 0; 
	    } 
	    else { 
	      frame.t.type = 20; 
	      pat = 1; 
	    }
	    break;
	  case 8:   // BGE
	    if (cells[frame.t.l].l >= cells[frame.t.r].l) { 
	      frame.t.type = 19; 
	      pat = 0; 
	    } 
	    else { 
	      frame.t.type = 20; 
	      pat = 1; 
	    }
	    break;
	  case 9:   // BBNAD
	    frame.t.type = 17;
	    frame.t.l = cells[frame.t.l].l & cells[frame.t.r].l;
	    break;
	  case 10:  // BSLEFT
	    frame.t.type = 17;
	    frame.t.l = cells[frame.t.l].l << cells[frame.t.r].l;
	    break;
	  case 11:  // BSRIGHT
	    frame.t.type = 17;
	    frame.t.l = cells[frame.t.l].l >> cells[frame.t.r].l;
	    break;
            // user functions
	  case 12:  // add
	    frame.t.type = 17;
	    // Stack-based operators take their two evaluated arguments from the top of the argument
	    // stack and pop them.
	    frame.t.l = cells[get(0)].l + cells[get(1)].l;
	    pop (2);
	    break;
	  case 13:  // sub : NUM NUM

	    frame.t.type = 17;
	    frame.t.l = cells[get(0)].l - cells[get(1)].l;
	    pop (2);
	    break;
	  case 14:  // mult : NUM NUM

	    frame.t.type = 17;
	    frame.t.l = cells[get(0)].l * cells[get(1)].l;
	    pop (2);
	    break;
	  case 15:  // div : NUM NUM

	    frame.t.type = 17;
	    frame.t.l = cells[get(0)].l / cells[get(1)].l;
	    pop (2);
	    break;
	  case 16:  // mod : NUM NUM

	    frame.t.type = 17;
	    frame.t.l = cells[get(0)].l % cells[get(1)].l;
	    pop (2);
	    break;
	  case 17:  // eq : NUM NUM

	    if (cells[get(0)].l == cells[get(1)].l) { 
	      pop (2); 
	      frame.t.type = 19; 
	      pat = 0; 
	    } 
	    else { 
	      pop (2);
	      frame.t.type = 20; 
	      pat = 1; 
	    }
	    break;
	  case 18:  // neq : NUM NUM

	    if (cells[get(0)].l != cells[get(1)].l) { 
	      pop (2);
	      frame.t.type = 19; 
	      pat = 0; 
	    } 
	    else { 
	      pop (2);
	      frame.t.type = 20; 
	      pat = 1; 
	    }
	    break;
	  case 19:  // gt : NUM NUM

	    if (cells[get(0)].l > cells[get(1)].l) { 
	      pop (2);
	      frame.t.type = 19;
	      pat = 0; 
	    } 
	    else { 
	      pop (2);
	      frame.t.type = 20; 
	      pat = 1; 
	    }
	    break;
	  case 20:  // ge : NUM NUM

	    if (cells[get(0)].l >= cells[get(1)].l) { 
	      pop (2);
	      frame.t.type = 19;
	      pat = 0; 
	    } 
	    else { 
	      pop (2);
	      frame.t.type = 20; 
	      pat = 1; 
	    }
	    break;
	  case 21:  // bitand
	    frame.t.type = 17;
	    frame.t.l = cells[get(0)].l & cells[get(1)].l;
	    pop (2);
	    break;
	  case 22:  // shiftleft
	    frame.t.type = 17;
	    frame.t.l = cells[get(0)].l << cells[get(1)].l;
	    pop (2);
	    break;
	  case 23:  // shiftright
	    frame.t.type = 17;
	    frame.t.l = cells[get(0)].l >> cells[get(1)].l;
	    pop (2);
	    break;
	  case 24:  // CADD
	    frame.t.type = 17;
	    frame.t.l = cells[frame.t.l].l + frame.t.r;
	    break;
	  case 25:  // CEQ
	    if (cells[frame.t.l].l == frame.t.r) { 
	      frame.t.type = 19; 
	      pat = 0; 
	    } 
	    else { 
	      frame.t.type = 20; 
	      pat = 1; 
	    }
	    break;
	  case 27:  // tochar
	    frame.t.type = 18;
            // Only the low 8 bits survive; e.g. 300 becomes 44.
            frame.t.l = cells[frame.t.l].l & 0xff;
	    break;
	  case 28:  // toint
	    frame.t.type = 17;
	    frame.t.l = cells[frame.t.l].l;
	    break;
	  case 29:  // evalexp
	    frame.t.overwrite(evalString(cells[frame.res.l]));
	    frame.res = frame.t;
	    frame.pres = frame.pt; // frame.pt is not changed
	    // The result is itself unevaluated, so etop is raised to keep this frame alive and the
	    // decrement below re-enters it, evaluating the new content.
	    ++etop;
	    break;
	  case 30:  // debug
	    System.out.println("DEBUG: " + printDebug(frame.t.l));
	    frame.t.overwrite(cells[frame.t.r]);
	    frame.res = frame.t;
	    frame.pres = frame.pt;
	    ++etop;
	    break;
	  case 31:  // string_to_graph
	    frame.t.overwrite(graph2string(frame.t.l));
	    frame.res = frame.t;
	    frame.pres = frame.pt;
	    ++etop;
	    break;
	  case 32:  // _STRCREATE
	    frame.t.overwrite(cells[newSTRING(cells[frame.t.l].l,(char)0)]);
	    break;
	  case 33:  // STRCREATE
	    frame.t.overwrite(cells[newSTRING(cells[frame.t.l].l,(char)cells[frame.t.r].l)]);
	    break;
	  case 34:  // STRSELECT
	    frame.t.type = 18;
	    frame.t.l = cstrings[cells[frame.t.l].l][cells[frame.t.r].l];
	    break;
	  case 35:  // STRAPP: t1 strapp t2 : STRING, STRING
	    int newstr = newSTRING(concat(cstrings[cells[frame.t.l].l], stringlengths[cells[frame.t.l].l], cstrings[cells[frame.t.r].l], stringlengths[cells[frame.t.r].l]), stringlengths[cells[frame.t.l].l] + stringlengths[cells[frame.t.r].l]);
	    frame.t.overwrite(cells[newstr]);
	    break;
	  case 36:  // STRLEN
	    frame.t.type = 17;
	    frame.t.l = stringlengths[cells[frame.t.l].l];
	    break;
	  case 37:  // error
	    printError(frame.f);
	    System.out.println("");
	    frame.t.overwrite(cells[frame.t.l]);
	    frame.res = frame.t;
	    frame.pres = frame.pt;
	    ++etop;
	    break;   
	  case 38:  // abort
            abort_message = new String(cstrings[cells[frame.t.l].l]);
	    // abort_message keeps the text for callers that catch the exception.
	    throw new Exception("ABORT " + new String(cstrings[cells[frame.t.l].l]));
	  case 39:  // shared
	    frame.t.overwrite(cells[frame.t.l]);
	    frame.res = frame.t;
	    break;
	  case 40:  // fwrite
	    output = new String(cstrings[cells[frame.t.r].l]);
	    frame.t.type = 17;
	    frame.t.l = cells[frame.t.l].l;
	    break;
	  case 41:  // fread
	    frame.t.overwrite(cells[newSTRING(input)]);
	    break;
	  default:
	    break;
	  }
	  if (--etop > framebottom) {
	    frame = framestack[etop-1];
	    continue;
	  }
	  return 0;
	}
      }
      
      switch (frame.res.type) {                    
      case 0:   // APP
	break;
      case 2:   // CAPP
	// A CAPP with no pending arguments is already in normal form, so it is only copied into the
	// redex.
	if (frame.na == 0) {
	  frame.t.overwrite(frame.res);
	  if (--etop > framebottom) {
	    frame = framestack[etop-1];
	    continue;
	  }
	  return 0;
	}
	// fall through
      case 1:   // SAPP
	if (frame.na == 0) {
	  pat = frame.res.funcnr;
	  if (--etop > framebottom) {
	    frame = framestack[etop-1];
	    continue;
	  }
	  return 0;
	}
	break;
      case 3:   // BINOPER
	frame.state = DOWN;
	pushframe(frame.res.r);
	frame = setframe(frame.res.l);
	continue;
      case 4:   // SELB
	if (frame.na == 0) {
	  pat = funcs[frame.res.funcnr].selnr;
	  if (--etop > framebottom) {
	    frame = framestack[etop-1];
	    continue;
	  }
	  return 0;
	}
	// fall through
      case 5:   // BFUNC
	pushs( frame.res.r );
	++frame.na;
	// fall through
      case 9:   // SELO
	if (frame.na == 0) {
	  pat = frame.res.r;
	  if (--etop > framebottom) {
	    frame = framestack[etop-1];
	    continue;
	  }
	  return 0;
	}
	// fall through
      case 8:   // OFUNC
	pushs( frame.res.l );
	++frame.na;
	// fall through
      case 21:  // SFUNC
	if (frame.na == 0) {
	  pat = frame.res.r;
	  if (--etop > framebottom) {
	    frame = framestack[etop-1];
	    continue;
	  }
	  return 0;
	}
	// fall through
      case 15: { // FUNC
	frame.f = funcs[frame.res.funcnr];
	// Enough arguments: the body is instantiated and overwrites the redex, so other references see
	// the reduced result.
	if (frame.f.nvar <= frame.na) {  
	  frame.pres = copysubsthead ( frame.f.body[0] ); 
	  frame.res = cells[frame.pres];
	  frame.t.overwrite( frame.res );
	  pop ( frame.f.nvar );
	  frame.na -= frame.f.nvar;
	  continue;
	}
	
	// too few arguments: rebuild the application
	
	int pnewres = frame.pres;
	
	while (frame.na > 0) {
	  pnewres = newApp (pnewres, get(0) );
	  top--;
	  frame.na--;
	}
	
	frame.pres = pnewres;
	frame.res = cells[frame.pres];
	
	if (--etop > framebottom) {
	  pat = frame.f.selnr;
	  frame = framestack[etop-1];
	  continue;
	}
	return 0;          
      }
      case 6:   // BPFUNC
	pushs( frame.res.r );
	++frame.na;
	// fall through
      case 10:  // OPFUNC
	pushs( frame.res.l );
	++frame.na;
	// fall through
      case 22: { // PFUNC
	// PFUNC bodies are evaluated in a subframe; the DOWN branch then selects the pattern from its
	// result.
	frame.state = DOWN;
	frame.f = funcs[frame.res.funcnr];
	if (frame.f.nvar <= frame.na) {  
	  frame = setframe(copysubsthead ( frame.f.body[0] ) ); 
	  continue;
	}
	int pnewres = frame.pres;
	while (frame.na > 0) {
	  pnewres = newApp (pnewres, get(0) );
	  top--;
	  frame.na--;
	}
	frame.pres = pnewres;
	frame.res = cells[frame.pres];
	if (--etop > framebottom) {
	  pat = frame.f.selnr;
	  frame = framestack[etop-1];
	  continue;
	}
	return 0;         
      }
      case 11:  // CASE
      case 13:  // SINGOPER
	frame.state = DOWN;
	frame = setframe(frame.res.l);
	continue;
      case 17:  // NUM
      case 18:  // CHARC
      case 26:  // STRING
	if (--etop > framebottom) {
	  frame = framestack[etop-1];
	  continue;
	}
	return 0;          
      case 19:  // TRUE
	pat = 0;
	if (--etop > framebottom) {
	  frame = framestack[etop-1];
	  continue;
	}
	return 0;          
      case 20:  // FALSE
	pat = 1;
	if (--etop > framebottom) {
	  frame = framestack[etop-1];
	  continue;
	}
	return 0;          
      case 23:  // OPER
	// An OPER with both operands evaluates each in its own subframe, with get(0) ending on top to
	// run first.
	if (frame.na == 2) {
	  frame.state = DOWN;
	  pushframe (get(1));
	  frame = setframe (get(0));
	  continue;
	}
	pop(frame.na);
	if (--etop > framebottom) {
	  frame = framestack[etop-1];
	  continue;
	}
	return 0;
      case 24:  // STRUPDATE
      case 25:  // STRSLICE
	if (frame.na == 3) {
	  frame.state = DOWN;
	  pushframe (get(2));
	  pushframe (get(1));
	  frame = setframe (get(0));
	  continue;
	}
	pop(frame.na);
	if (--etop > framebottom) {
	  frame = framestack[etop-1];
	  continue;
	}
	return 0;
      default:
	throw new Exception("Cannot evaluate cell type " + frame.res.type);
      }

      // application: push the argument and go into the function part

      pushs( frame.res.r );
      ++frame.na;
      frame.pres = frame.res.l;
      frame.res = cells[frame.res.l];
    }
  }
  
  /**
   * Copies the body expression at pt with variables replaced by stack arguments. Collection is
   * allowed only here and in testmem, where all live roots are on stacks or frames; it throws when
   * fewer than 1000 cells remain afterwards.
   */
  int copysubsthead (int pt ) 
  throws Exception {
    
    if ((numfreecells < 500) || (nrfreestrings < 1000)) {
      // An interrupted evaluation (MainApplet's Stop) ends here, before the collection.
      if (Thread.currentThread().isInterrupted()) {
	throw new Exception("Interrupted");
      }
      gcollect();
      if (numfreecells < 1000) {
	System.out.printf("\nout of memory!\n");
	throw new Exception("Out of memory!");
      }
    }
    
    int res;
    Reduct t = cells[pt];
    
    // Type order matters: types below 8 have two child pointers, 8 to 13 have only l as a child,
    // so new types must keep this numbering.
    if (t.type < 8) {              // APP .. CONS
      res = newR ( t.type, copysubst (t.l), copysubst (t.r), t.funcnr);
    } else if (t.type < 14) {      // OFUNC .. SINGOPER
      res = newR ( t.type, copysubst (t.l), t.r, t.funcnr);
    } else if (t.type == 14) {     // VAR
      // A VAR holds a stack offset from the top, so arguments are shared, not copied.
      res = get( t.l );
    } else if (t.type == 15) {     // FUNC
      res = newR ( (byte) 15, t.l, t.r, t.funcnr);
    } else if (t.type == 16) {     // LOCAL
      res = copylocal ( t ); 
    } else {
      // Constants and other leaf cells are shared unchanged.
      return ( pt );
    }
    
    return res;
  }

  // see copysubsthead

  int copysubst (int pt) {
    int res;
    Reduct t = cells[pt];
    
    if (t.type < 8) {              // APP .. CONS
      res = newR ( t.type, copysubst (t.l), copysubst (t.r), t.funcnr);
    } else if (t.type < 14) {      // OFUNC .. SINGOPER
      res = newR ( t.type, copysubst (t.l), t.r, t.funcnr);
    } else if (t.type == 14) {     // VAR
      res = get( t.l );
    } else if (t.type == 15) {     // FUNC
      res = newR ( (byte) 15, t.l, t.r, t.funcnr );
    } else if (t.type == 16) {     // LOCAL
      res = copylocal ( t ); 
    } else {
      return ( pt );
    }
    return res;
  }
  
  /**
   * Builds a let-block: first.funcnr gives the number of local bindings, pushed first so the
   * bodies can refer to each other through VAR offsets, allowing recursive and cyclic graphs.
   */
  int copylocal (Reduct first) {
    int pcurnode, plocal;
    int size = first.funcnr;
    int [] tops = new int[size];
    
    for (int i = 0; i < size; i++) {
      tops[i] = newR();
      // The placeholders must be on the stack before any body is copied, because VAR indices in
      // the bodies resolve against them.
      stack[top++] = tops[i];
    }
    
    Reduct curnode = first;
    pcurnode = 0;

    // The LOCAL chain holds a binding in l and the next LOCAL or final body in r; after the loop
    // pcurnode is the body.
    for (int i = 0; i < size; i++) {
      plocal = curnode.l;
      Reduct local = cells[plocal];
      pcurnode = curnode.r;
      curnode = cells[pcurnode];
      Reduct res = cells[tops[i]];
      switch (local.type ) {
      case 0:   // APP
      case 1:   // SAPP
      case 2:   // CAPP
      case 3:   // BINOPER
      case 4:   // SELB
      case 5:   // BFUNC
      case 6:   // BPFUNC
      case 7:   // CONS
	res.type = local.type;
	res.l = copysubst( local.l );
	res.r = copysubst( local.r );
	res.funcnr = local.funcnr;
	break;
      case 8:   // OFUNC
      case 9:   // SELO
      case 10:  // OPFUNC
      case 11:  // CASE
      case 13:  // SINGOPER
	res.type = local.type;
	res.l = copysubst ( local.l );
	res.r = local.r;
	res.funcnr = local.funcnr;
	break;
      case 14:  // VAR
	System.out.println("Single var on rigthhand side let");
	break;
      default:
	res.overwrite( local );
	break;
      }
    }
    int pres = copysubst (pcurnode);
    // Pops the placeholders; they stay reachable from the returned body.
    pop (size);
    return pres;
  }
  
  void testmem() 
  throws Exception {
    if ((numfreecells < 500) || (nrfreestrings < 1000)) {
      gcollect();
      if (numfreecells < 1000) {
	System.out.printf("\nout of memory!\n");
	throw new Exception("Out of memory!");
      }
    }
  }    

  /*
   Evaluates the expression on the stack and returns its next symbol
   as a string, or null if there is nothing left to print.
   */
  
  public String getNext() 
  throws Exception {
    boolean isAPP = false;
    
    // Items below stackbottom belong to an outer evaluation and are not printed.
    if (top <= stackbottom) {
      return null;
    } else {
      pushframe (get(0));
      neval();

      int pr = pops();
      Reduct r = cells[pr];

      if (r.type == 0 || r.type == 1) {                    // APP, SAPP
	isAPP = true;
	// A ')' char cell is pushed below the arguments so the closing parenthesis is printed after
	// them.
	stack[top++] = newChar(')');
	
	while (r.type == 0 || r.type == 1) {
	  stack[top++] = r.r;
	  pr = cells[pr].l;
	  r = cells[pr];
	}
      } 
      else if (r.type == 4 || r.type == 5 || r.type == 6) { // SELB, BFUNC, BPFUNC
	isAPP = true;
	stack[top++] = newChar(')');
	stack[top++] = r.r;
	stack[top++] = r.l;
      } 
      else if (r.type == 9 || r.type == 8 || r.type == 10) { // SELO, OFUNC, OPFUNC
	isAPP = true;
	stack[top++]=newChar(')');
	stack[top++] = r.l;
      }
      
      switch (r.type) {
      case 19:  // TRUE
	return("true");
      case 20:  // FALSE
	return("false");
      case 17:  // NUM
	return(""+r.l);
      case 18:  // CHARC
	// The value 41 is ')'; it is printed bare, not as a quoted char.
	if (r.l == 41) {      // rparant should be printed
	  return(")");
	}
	return("'" + ((char) r.l) + "'");
      case 4:   // SELB
      case 5:   // BFUNC
      case 6:   // BPFUNC
      case 8:   // OFUNC
      case 9:   // SELO
      case 10:  // OPFUNC
      case 15:  // FUNC
      case 21:  // SFUNC
      case 22:  // PFUNC
	if (isAPP) {
	  return("(" + funcs[r.funcnr].name);
	}
	return(funcs[r.funcnr].name);
      case 23:  // OPER
	if (isAPP){
	  return("(" + opnames[r.funcnr]);
	}
	return(opnames[r.funcnr]);    
      default:
	if (isAPP) {
	  return ("(" + type_names[r.type]);
	}
	return type_names[r.type];
      }
    }
  }  

  public void reset() {
    top = 0;
    etop = 0;
    gcollect();
  }

  /**
   * evaluate the expression on top of the stack and report its kind
   * @return 0 for an application (its parts are pushed), 1 for an int,
   *   2 for a boolean, 3 for a char, 4 for a function or operator,
   *   5 for a string, -1 if the stack is empty
   */
  
  public int getExpression() 
  throws Exception {
    
    // apps2go and func2go replay the extra application and function reports owed for binary and
    // unary function cells.
    if (apps2go > 0) {
      apps2go--;
      return Interpreter.APP;
    }
    if (func2go > 0) {
      func2go--; 
      return Interpreter.FUNC;
    }
    if (top > stackbottom) {
      pushframe (get(0));
      neval();
      Reduct r = cells[pops()];
      
      if (r.type == 0 || r.type == 1) {                      // APP, SAPP
	pushs(r.r);
	pushs(r.l);
	return Interpreter.APP;
      }
      else if (r.type == 4 || 
	  r.type == 5 || 
	  r.type == 6) {                                       // SELB, BFUNC, BPFUNC

	apps2go = 1;
	func2go = 1;
	funcname = funcs[r.funcnr].name;
	pushs(r.r);
	pushs(r.l);
	return Interpreter.APP;
      }
      else if (r.type == 9 || r.type == 8 ||
	  r.type == 10) {                                      // SELO, OFUNC, OPFUNC

	func2go = 1;
	funcname = funcs[r.funcnr].name;
	pushs (r.l);
	return Interpreter.APP;
      }
      
      switch (r.type) {
      case 19:  // TRUE
	boolvalue = true;
	return Interpreter.BOOL;
      case 20:  // FALSE
	boolvalue = false;
	return Interpreter.BOOL;
      case 17:  // NUM
	intvalue = r.l;
	return Interpreter.NUM;
      case 18:  // CHARC
	intvalue = r.l;
	return Interpreter.CHAR;
      case 26:  // STRING
	stringvalue = new String(cstrings[r.l]);
	return Interpreter.STRING;
      case 15:  // FUNC
      case 21:  // SFUNC
      case 22:  // PFUNC
	funcname = funcs[r.funcnr].name;
	return Interpreter.FUNC;
      case 23:  // OPER
	funcname = opnames[r.funcnr];
	return Interpreter.FUNC;
      default:
	throw new Exception("Cannot print type " + type_names[r.type]);
      }
    }
    else
      return -1;
  }
  
  /**
   * garbage collection
   */
  
  void markfuncs(byte mv) {
    
    int k;

    // Roots for marking are all function bodies, the argument stack and both pointers in every
    // live frame.
    for (k = 0; k < nof; k++) {
      for (int l = 0; l < funcs[k].npat; l++) {
	prmark(funcs[k].body[l], mv);
      }
    }
    
    for (k = 0; k < top; k++) {
      prmark(stack[k],mv);
    }
    
    for (k = 0; k < etop; k++) {
      prmark(framestack[k].pres,mv);
      prmark(framestack[k].pt,mv);
    }
  }
    
  /**
   * Mark phase only: there is no sweep, free cells are found later by scanning for a mark other
   * than markval.
   */
  void gcollect() {

    long start = System.currentTimeMillis();

    ngc++;

    // invariant: cells with index < curloc
    // are all marked

    int loc, i;

    loc = curloc;

    // Cells at or after curloc were not allocated since the last collection; stamping them with
    // the old markval keeps them counted as live across the flip.
    for (i=loc; i<blocklen; i++) {
      cells[i].m = markval;
    }

    for (i=curstring; i<maxstrings; i++) {
      stringmarks[i] = markval;
    }

    // Allocation restarts from the bottom; cells left with the old mark after marking are free.
    curloc = 1;
    curstring = 1;

    // Flipping markval makes every cell not marked in this pass look free, with no need to clear
    // marks.
    if (markval > 0) {
      markval = 0;
    } else {
      markval = 1;
    }

    marked = 0;
    nrstrings=0;

    // Counts the cells allocated since the previous collection before numfreecells is recomputed.
    createdcells += blocklen - numfreecells;

    markfuncs(markval);   
    
    // Free space is totcells minus live cells.
    numfreecells = (totcells - marked);

    nrfreestrings = (maxstrings - nrstrings);
    
    if (marked > maxheap) {
      maxheap = marked;
    }
    
    long end = System.currentTimeMillis();
    totgctime += (end - start);

	if (top > maxstack) {
		maxstack = top;
    }	
    
    if (etop > maxestack) {
		maxestack = etop;
    }	
  }

  // ---------------------------------------------------------------------
  // create an application
  // ---------------------------------------------------------------------

  int newNum(int n) {
    return newR((byte) 17, n, 0, (short) 0);
  }  

  int newChar(char n) {
    return newR((byte) 18, n, 0, (short) 0);
  }

  int newApp(int l, int r) {
    return newR((byte) 0, l, r, (short) 0);
  }  
  
  // ---------------------------------------------------------------------
  
  void stringerror() {
    System.out.println("Out of string memory, numoffreestrings = " + nrfreestrings );
  }
  
  /**
   * Allocates a STRING cell with a new string of the given length with every char set to value; a
   * collection runs first when fewer than 100 string slots remain.
   */
  int newSTRING(int length, char value) {
 
    if (nrfreestrings < 100) {
      gcollect();
    }

    while ((curloc < blocklen) && (cells[curloc].m == markval)) {
      curloc++;
    }
    
    Reduct t = cells[curloc];
    
    t.type = 26;
    t.m = markval;
    --numfreecells;
    --nrfreestrings;
    
    while ((curstring < maxstrings) && (stringmarks[curstring] == markval)) {
      curstring++;
    }

    // Only a message is printed here; the following store still uses index curstring.
    if (curstring == maxstrings) {
      stringerror();
    }
    
    t.l = curstring;
    stringmarks[curstring] = markval;    

    // create initialised string of the right length
    
    char[] ns = new char[length];

    cstrings[curstring] = ns;

    stringlengths[curstring] = length;
    
    for (int i = 0; i < length; i++) {
      ns[i] = value;
    }

    ++curstring;
    
    return curloc++;
  }

  /**
   * Allocates a STRING cell holding the chars of content.
   */
  int newSTRING(String content) { 

    if (nrfreestrings < 100) {
      gcollect();
    }

    while ( (curloc < blocklen) && (cells[curloc].m == markval) ) {
      curloc++;
    }

    Reduct t = cells[curloc];
    
    t.type = 26;
    t.m = markval;
    --numfreecells;

    while ((curstring < maxstrings) && (stringmarks[curstring] == markval)) {
      curstring++;
    }
    
    if (curstring == maxstrings) {
      stringerror();
    }
    
    t.l = curstring;
    stringmarks[curstring] = markval;    
    cstrings[curstring] = content.toCharArray();
    stringlengths[curstring] = content.length();
    
    --nrfreestrings;
    ++curstring;
    
    return curloc++;
    
  }
  
  /**
   * Allocates a STRING cell that takes content as its array; length is stored separately and can
   * be shorter than the array.
   */
  int newSTRING(char[] content, int length) { 

    if (nrfreestrings < 100) {
      gcollect();
    }
    
    while ((curloc < blocklen) && (cells[curloc].m == markval)) {
      curloc++;
    }

    Reduct t = cells[curloc];
    
    t.type = 26;
    t.m = markval;
    --numfreecells;
        
    --nrfreestrings;
    
    while ((curstring < maxstrings) && (stringmarks[curstring] == markval)) {
      curstring++;
    }
    
    if (curstring == maxstrings) {
      stringerror();
    }
    
    t.l = curstring;
    stringmarks[curstring] = markval;    
    cstrings[curstring] = content;
    stringlengths[curstring] = length;
    
    curstring++;
    
    return curloc++;
  }

  
  // ---------------------------------------------------------------------
  // newR will act as a constructor for Reduct. 
  // ---------------------------------------------------------------------
  
  int newR(byte ty, int ll, int rr, short fn) {
    // Skips cells carrying the current mark; they are live. There is no bounds check, so running
    // past blocklen raises ArrayIndexOutOfBoundsException; callers check free space first through
    // copysubsthead or testmem.
    while ((curloc < blocklen) && (cells[curloc].m == markval)) {
      curloc++;
    }
    Reduct t = cells[curloc];
    t.type = ty;
    t.m = markval;
    t.l = ll;
    t.r = rr;
    t.funcnr = fn;
    --numfreecells;
    // Returns the cell index and moves curloc past it so the next allocation starts scanning after
    // it.
    return curloc++;
  }

  // newR will act as a constructor for Reduct. 
  
  int newR(byte ty, int ll, int rr) {
    while ((curloc < blocklen) && (cells[curloc].m == markval)) {
      curloc++;
    }
    Reduct t = cells[curloc];
    t.type = ty;
    t.m = markval;
    t.l = ll;
    t.r = rr;
    --numfreecells;
    return curloc++;
  }
  
  /**
   * Allocates an uninitialised cell; copylocal uses it as a placeholder to fill in after it is
   * pushed.
   */
  int newR() {
    while ((curloc < blocklen) && (cells[curloc].m == markval)) {
      curloc++;
    }
    Reduct t = cells[curloc];
    t.m = markval;
    --numfreecells;
    return curloc++;
  }
  
  // marking by pointer reversal; cell 0 serves as the end of the path
  
  void prmark(int pstart, byte mv) {
    // Marks every cell reachable from pstart without recursion by reversing l/r pointers along the
    // path and restoring them on the way back; cell 0 ends the walk, so pstart must not be 0.
    int pfirst, pprev, pcurrent, direction, ptmp;
    Reduct prev, current, tmp;

    pfirst = 0;
    pcurrent = pstart;
    pprev = pfirst;
    prev = null;
    current = cells[pcurrent];
    direction = DOWN;
    
    while ( pcurrent != pfirst ) {
      
      if (current.m != mv) {
	switch (current.type) {  
	case 0:   // APP
	case 1:   // SAPP
	case 2:   // CAPP
	case 3:   // BINOPER
	case 4:   // SELB
	case 5:   // BFUNC
	case 6:   // BPFUNC
	case 7:   // CONS
	case 16:  // LOCAL
	  
	  // The m field doubles as traversal state: LEFT and RIGHT say which child is being visited,
	  // any other value means the cell is not yet entered; a fully visited cell gets mv.
	  switch (current.m) {
	  case LEFT:
	    if (direction == UP) {
	      
	      // left done; process right
	      
	      current.m = RIGHT;
	      ptmp = pprev;
	      pprev = pcurrent;
	      prev = current;
	      pcurrent = prev.r;
	      current = cells[pcurrent];
	      // Pointer reversal: the right field now holds the saved left child and the left field
	      // holds the parent, so the parent path is recoverable.
	      prev.r = prev.l;
	      prev.l = ptmp;
	      direction = DOWN;
	      
	    } else {
	      
	      // reached a cell that is still being processed:
	      // a cycle is found, go back without changes
	      
	      tmp = prev;
	      ptmp = pprev;
	      pprev = pcurrent;
	      prev = current;
	      pcurrent = ptmp;
	      current = tmp;
	      direction = UP;
	    }
	    continue;
	    
	  case RIGHT:
	    
	    if (direction == UP) {
	      
	      // right done; mark, restore pointer and go up
	      
	      marked++;
	      current.m = mv;
	      ptmp = pprev;
	      prev = current;
	      pprev = pcurrent;
	      pcurrent = current.r;
	      current = cells[pcurrent];
	      // Restores the right pointer; the right field held the original left child, which
	      // becomes l again on the way up.
	      prev.r = ptmp;
	    } 
	    else { 
	      
	      // cycle found, go back without changes
	      
	      tmp = prev;
	      ptmp = pprev;
	      prev = current;
	      pprev = pcurrent;
	      current = tmp;
	      pcurrent = ptmp;
	      direction = UP;
	    }
	    continue;
	    
	  default:
	    // go left
	    
	    current.m = LEFT;
	    ptmp = pprev;
	    prev = current;
	    pprev = pcurrent;
	    pcurrent = current.l;
	    current = cells[pcurrent];	    
	    prev.l = ptmp;
	    continue;
	  }
	  
	case 8:   // OFUNC
	case 9:   // SELO
	case 10:  // OPFUNC
	case 11:  // CASE
	case 13:  // SINGOPER
	  
	  // only the left field points to a cell
	  
	  switch (current.m) {
	  case LEFT:
	    
	    if (direction == UP) {
	      
	      // left done; mark, restore pointer and go up
	      
	      marked++;
	      current.m = mv;
	      ptmp = pprev;
	      prev = current;
	      pprev = pcurrent;
	      pcurrent = prev.l;
	      current = cells[pcurrent];
	      prev.l = ptmp;
	      
	    } else {
	      
	      // cycle found, go back without changes
	      
	      tmp = prev;   
	      ptmp = pprev;
	      prev = current;
	      pprev = pcurrent;
	      current = tmp;
	      pcurrent = ptmp;
	      direction = UP;
	    }
	    continue;
	    
	  default:
	    // go left

	    current.m = LEFT;
	    ptmp = pprev;
	    prev = current;
	    pprev = pcurrent;
	    pcurrent = prev.l;
	    current = cells[pcurrent];
	    
	    prev.l = ptmp;
	    continue;
	  }
	  
	case 26:  // STRING
	  
	  // mark cstrings also
	  
	  if (stringmarks[current.l] != mv) {
	    stringmarks[current.l] = mv;
	    // Each string is counted once per collection, so nrstrings gives the live string count
	    // used to recompute nrfreestrings.
	    nrstrings++;
	  }
	  break;
	  
	default: 
	  break;
	}
	  
	// Leaf cells and non-pointer cells are marked directly and the walk turns back up to the
	// previous cell.
	marked++;
	current.m = mv;
	  
	// invert
	  
	tmp = current;
	ptmp = pcurrent;
	current = prev;
	pcurrent = pprev;
	prev = tmp;
	pprev = ptmp;
	direction = UP;
      } else {
	
	// already marked; invert
	
	tmp = current;
	ptmp = pcurrent;
	current = prev;
	pcurrent = pprev;
	prev = tmp;
	pprev = ptmp;
	direction = UP;
      }
    } 
  }

  // reset function count fields in function struct

  void resetFuncs() {
    for (int i=0; i<nof; i++) {
      funcs[i].used = 0;
    }
  }

  // print function count fields in function struct

  public void printFuncsUsed() {
    try {
      FileOutputStream fos 
      	= new FileOutputStream(modname + ".funcs");
      BufferedWriter bw 
        = new BufferedWriter(new OutputStreamWriter(fos));
      int count = 0;
      System.out.print("Nr function calls: ");
      for (int i=0; i<nof; i++) {
	if (funcs[i].used > 0) {
	  bw.write(funcs[i].name + " " + funcs[i].used + "\n");
	  count += funcs[i].used;
	}
      }
      bw.flush();
      fos.close();
      System.out.println(" " + count);
      resetFuncs();
    } catch( Exception ex) { ex.printStackTrace();}
  }
  
  // recursive marking of the cells reachable from pt
  
  void mark(int pt, byte mv) {
    Reduct t = cells[pt];
    
    // if already marked, we are done, return
    
    if (t.m == mv) {
      return;
    }
    
    // first, increment nr of marked cells and mark cell t
    
    marked++;
    t.m = mv;
    
    // then, depending on type
    
    switch (t.type) {
    case 0:   // APP
    case 1:   // SAPP
    case 2:   // CAPP
    case 3:   // BINOPER
    case 4:   // SELB
    case 5:   // BFUNC
    case 6:   // BPFUNC
    case 7:   // CONS
      // need to do left (function) and right (args)
      
      mark( t.l, mv );
      mark( t.r, mv );
      break;
    case 8:   // OFUNC
    case 9:   // SELO
    case 10:  // OPFUNC
    case 11:  // CASE
    case 13:  // SINGOPER
      // only the left field points to a cell
      mark( t.l, mv );
      break;               
    case 16:  // LOCAL
      mark (t.l, mv);
      mark (t.r, mv);
      break;
    default:
      break;
    }
  }

  void printmemstats() {
    System.out.printf("max heap: %d cells, "
	+ "max arg stack: %d cells, "
	+ "max frame stack: %d frames, "
	+ "nr of gc: %d, gc time: %d.%d%d secs\n",
	maxheap, maxstack, maxestack, ngc, 
        totgctime/1000,totgctime/100%10,totgctime/10%10);

    // Adds the cells allocated since the last collection to the running total.
    createdcells += totcells - numfreecells;

    System.out.printf("created cells %d\n", createdcells);

    ngc = 0;
    totgctime = 0;
    maxheap = 0;
    maxstack = 0;
    maxestack = 0;
    createdcells = 0;
  }
  
  void printmem(int sig) {
    Reduct t;
    int i;
    
    System.out.println("Mem " + sig);
    
    // Starts at 13, skipping the lowest cells.
    for (i=13; i<blocklen; i++) {
      t = cells[i];
      System.out.print ("" + i + " " + type_names[t.type]);
      System.out.println (" " + t.m + " " + t.l + " " + t.r + " " + t.funcnr);
    }
    
    System.out.flush();  
  }
  
  Reduct evalString (Reduct top) 
  throws Exception {
    char[] res = cstrings[top.l];   
    int e = parser.readExpression(new String (res));
    return cells[e];
  }
  
  void printError(Func f) {
    if (f != null ) {
      System.out.print("Error  in " + f.name + ": ");
    } else {
      System.out.print("Error: ");
    }
  }
  
  String printDebug(int pr)
  throws Exception {
    
    // store old content of all state variables
    
    framebottom = etop;
    stackbottom = top;
    
    int intvaluebu = intvalue;
    boolean boolvaluebu = boolvalue;
    String funcnamebu = funcname;
    int func2gobu = func2go;
    int apps2gobu = apps2go;
    
    // print the parse tree
    
    pushs (pr);
    printer.toplevelstring = false;
    String result = printer.printRes2String();
    System.out.flush();
    
    // restore old content of all state variables 
    
    framebottom = 0;
    stackbottom = 0;
  
    intvalue = intvaluebu;
    boolvalue = boolvaluebu;
    funcname = funcnamebu;
    func2go = func2gobu;
    apps2go = apps2gobu;

    return result;
  }
  
  Reduct graph2string (int pr)
  throws Exception {
    
    // store old content of all state variables 
    
    framebottom = etop;
    stackbottom = top;
    
    int intvaluebu = intvalue;
    boolean boolvaluebu = boolvalue;
    String funcnamebu = funcname;
    int func2gobu = func2go;
    int apps2gobu = apps2go;
    
    // print the parse tree
    
    pushs (pr);
    printer.toplevelstring = false;
    String result = printer.printRes2String();
    result = printer.quoteString(result);
    
    // restore old content of all state variables 
    
    framebottom = 0;
    stackbottom = 0;
    
    intvalue = intvaluebu;
    boolvalue = boolvaluebu;
    funcname = funcnamebu;
    func2go = func2gobu;
    apps2go = apps2gobu;
    
    int pres = parser.readExpression(result);
    return cells[pres];
  }
  
  void checkmem() {
    int i, nfc=0;
    for (i=0; i<blocklen; i++) {
      if (cells[i].m == markval) {
	nfc++;
      }
    }
    System.out.printf("%d cell free\n", (blocklen - nfc));
  }
  
  public void print(int pr) {
    
    Reduct r = cells[pr];
    
    if (r.type == 0 || r.type == 1) {                        // APP, SAPP
      // Holds at most 100 arguments of one spine; more throws ArrayIndexOutOfBoundsException.
      int [] apps = new int[100];
      int nrapps = 0;
      int i;
      
      System.out.print("(");
      while (r.type == 0 || r.type == 1) {
	apps[nrapps++] = r.r;
	pr = r.l;
	r = cells[pr];
      } 
      
      print(pr);
      
      // Arguments were collected from the outermost application inward, so they are printed in
      // reverse order.
      for (i = 0; i < nrapps; i++) {
	System.out.print(" ");
	print(apps[nrapps - i - 1]);
      }
      
      System.out.print(")");

    } else if (r.type == 4 || r.type == 5 || r.type == 6) {   // SELB, BFUNC, BPFUNC
    
      String funcname = funcs[r.funcnr].name;

      System.out.print("(" + funcname);
      System.out.print(" ");
      print(r.l);
      System.out.print(" ");
      print(r.r);
      System.out.print(")");
      
    } else if (r.type == 3) {                                 // BINOPER
      
      String funcname = opnames[r.funcnr];

      System.out.print("(" + funcname);
      System.out.print(" ");
      print(r.l);
      System.out.print(" ");
      print(r.r);
      System.out.print(")");
      
    } else if (r.type == 9 || r.type == 8 || r.type == 10) {  // SELO, OFUNC, OPFUNC

      String funcname = funcs[r.funcnr].name;

      System.out.print("(" + funcname);
      System.out.print(" ");
      print(r.l);
      System.out.print(")");

    } else if (r.type == 13) {                                // SINGOPER

      String funcname = opnames[r.funcnr];

      System.out.print("(" + funcname);
      System.out.print(" ");
      print(r.l);
      System.out.print(")");
    
    } else {
      switch (r.type) {
      case 19:  // TRUE
	System.out.print("True");
	break;
      case 20:  // FALSE
	System.out.print("False");				
	break;
      case 17:  // NUM
	int intvalue;
	intvalue = r.l;
	System.out.print("" + intvalue);
	break;
      case 18:  // CHARC
	intvalue = r.l;
	System.out.print("" + ( (char) intvalue ));
	break;
      case 14:  // VAR
	System.out.print("v" + r.l); 
	break;
      case 15:  // FUNC
      case 21:  // SFUNC
      case 22: { // PFUNC
	String funcname = funcs[r.funcnr].name;
	System.out.print(funcname); 
	break;
      }
      case 23:  // OPER
	System.out.print(opnames[r.funcnr]); 
	break;
      case 16:  // LOCAL
	System.out.print("local "); 
	break;
      case 27:  // PATDEF
	System.out.print("select "); 
	break;
      case 12:  // ANON
	System.out.print("anon "); 
	break;
      default:
	System.out.print(opnames[r.funcnr]); 
	break;
      }
    }
  }
  
}
