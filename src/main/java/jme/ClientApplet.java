/*
 * Exposes a Sapl interpreter to a web page. init builds the interpreter on the event thread, sized
 * from the applet parameters memsize, stacksize and maxnrfunc. The page then loads a program,
 * either main.sapl from the classpath or a jar on the code base, and calls evalExpression to get a
 * printed result. setInput and getOutput pass strings straight through to the interpreter. The
 * load, evaluate and input/output methods all use the inter field, so they depend on
 * initInterpreter having built it.
 */
package jme;

import java.awt.EventQueue;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;

import javax.swing.JApplet;

public class ClientApplet extends JApplet
{

	/**
	 * Set once by initInterpreter; it stays null if a size parameter fails to parse or
	 * construction throws.
	 */
	private Interpreter inter;

	public ClientApplet()
	{
		super();
	}

	public void init()
	{
		try
		{
			// invokeAndWait runs the setup on the Swing event thread and returns only after it
			// finishes, so init returns only once inter is set or its setup has failed.
			EventQueue.invokeAndWait(new Runnable()
			{
				public void run()
				{
					initComponents();
					initInterpreter();
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	private void initInterpreter()
	{
		int memsize, stacksize, funcsize;
		try
		{
			// Defaults apply when a parameter is absent; a present but non-numeric value throws
			// NumberFormatException, which is caught below and leaves inter unset.
			memsize = 1000000;
			stacksize = 200000;
			funcsize = 7000;
			String smemsize = getParameter("memsize");
			String sstacksize = getParameter("stacksize");
			String sfuncsize = getParameter("maxnrfunc");
			if (smemsize != null)
				memsize = Integer.parseInt(smemsize);
			if (sstacksize != null)
				stacksize = Integer.parseInt(sstacksize);
			if (sfuncsize != null)
				funcsize = Integer.parseInt(sfuncsize);
			System.out.printf("Memsize = %d, Stacksize = %d, Max nr of functions %d\n", memsize, stacksize, funcsize);

			inter = new Interpreter(memsize, stacksize, funcsize);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void readsaplfromjar()
	{
		try
		{
			// The leading slash makes the lookup start at the classpath root rather than in this
			// class's package.
			InputStream is = getClass().getResourceAsStream("/main.sapl");
			if (is == null)
			{
				System.out.println("No sapl file found");
				return;
			}

			System.out.println("main.sapl loaded from jar file");
			inter.setInputStream(is);
			return;
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	public String readsaplfromserver(String saplfile)
	{
		try
		{
			// Names an entry inside a jar on the code base; for saplfile "prog" the URL is jar:
			// plus the code base plus prog.jar!/prog.sapl.
			URL url = new URL("jar:" + this.getCodeBase().toString() + saplfile + ".jar!/" + saplfile + ".sapl");
			JarURLConnection urlConn = (JarURLConnection) url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);
			InputStream is = new DataInputStream(urlConn.getInputStream());
			if (is == null)
				return "ERROR: No sapl file found";
			String res = "OK: " + saplfile + " loaded from server " + this.getCodeBase().toString();
			inter.setInputStream(is);
			return res;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "ERROR: " + ex.getMessage();
		}
	}

	public String evalExpression(String expression)
	{
		try
		{
			inter.setExpression(expression);

			// The result is produced only when the printer reads it, so evaluation errors surface
			// from this call.
			return printRes2String(inter);
		}
		catch (Exception ex)
		{
			// Messages starting with ABORT are returned to the caller as the result text.
			if (ex.getMessage() != null && ex.getMessage().startsWith("ABORT"))
			{
				inter.eval.reset();
				return ex.getMessage();
			}
			else
			{
				inter.eval.printStackTrace();
				inter.eval.reset();
				ex.printStackTrace();
				return "";
			}
		}
	}

	public void setInput(String inp)
	{
		inter.setInput(inp);
	}

	public String getOutput()
	{
		return inter.getOutput();
	}

	/**
	 * Rebuilds the result as text from the printer's prefix stream: each APP read before a head
	 * adds one argument to follow. A head f with two arguments is read as APP, APP, f, then each
	 * argument by a recursive call, and comes out as (f x y).
	 */
	String printRes2String(Interpreter interpreter) throws Exception
	{
		int nrapp = 0;
		String res = "";
		int type;
		while ((type = interpreter.printer.getExpression()) == Interpreter.APP)
			nrapp++;
		if (nrapp > 0)
			res += "(";
		switch (type)
		{
			case Interpreter.NUM:
				res += interpreter.printer.getIntValue();
				break;
			case Interpreter.BOOL:
				res += interpreter.printer.getBoolValue();
				break;
			case Interpreter.CHAR:
				res += interpreter.printer.getCharValue();
				break;
			case Interpreter.FUNC:
				res += interpreter.printer.getFuncValue();
				break;
			case Interpreter.STRING:
				res += interpreter.printer.getStringValue();
				break;
			// Any other tag adds no text for the head, but its arguments are still read.
			default:
				break;
		}
		for (int i = 0; i < nrapp; i++)
		{
			res += " ";
			res += printRes2String(interpreter);
		}
		if (nrapp > 0)
			res += ")";
		return res;
	}

	private void initComponents()
	{

	}

}
