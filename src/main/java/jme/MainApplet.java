/*
 * Provides an interactive applet in which a text area shows either a program's source or an
 * evaluation result. Buttons reload the edited source, show the loaded code, evaluate an
 * expression, or stop a running evaluation. Programs come from allprogs.zip on the code base, and
 * choosing one in the combo box compiles it and shows its source. Each evaluation runs on its own
 * Runner thread, which appends the printed result to the text area. interruptOutput sets the
 * stopped flag, interrupts that thread, waits for it to end and resets the interpreter; reload,
 * evaluate and changeProg all call it first.
 */
package jme;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class MainApplet extends JApplet
{

	private Interpreter inter;
	/**
	 * The Runner of the latest evaluation, or null before the first one.
	 */
	private Thread outthread;
	/**
	 * Written by interruptOutput on the event thread and read and cleared by the Runner thread, so
	 * it is volatile.
	 */
	private volatile boolean stopped = false;
	/**
	 * Source text last read by getFileContents or taken from the text area by reload; showcode
	 * puts it back on screen.
	 */
	private String program;
	private JButton reloadBtn;
	private JButton showcodeBtn;
	private JButton evaluateBtn;
	private JButton stopBtn;
	private JLabel evalLbl;
	private JScrollPane jScrollPane1;
	private JTextArea outputTxt;
	private JTextField evalTxt;
	private JComboBox progCombo;

	public MainApplet()
	{
		outthread = null;
	}

	public void init()
	{
		try
		{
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
		int memsize;
		int stacksize;
		int funcsize;
		try
		{
			memsize = 1000000;
			stacksize = 200000;
			funcsize = 7000;
			String smemsize = getParameter("memsize");
			String sstacksize = getParameter("stacksize");
			String sfuncsize = getParameter("maxnrfunc");
			if (smemsize != null)
			{
				memsize = Integer.parseInt(smemsize);
			}
			if (sstacksize != null)
			{
				stacksize = Integer.parseInt(sstacksize);
			}
			if (sfuncsize != null)
			{
				funcsize = Integer.parseInt(sfuncsize);
			}
			System.out.printf("Memsize = %d, Stacksize = %d, Max nr of functions %d\n", memsize, stacksize, funcsize);

			inter = new Interpreter(memsize, stacksize, funcsize);
			// Compiles and shows primes.cfp at startup, which matches the first combo entry.
			loadprog("primes.cfp");
		}
		catch (Exception ex)
		{
			// outputTxt already exists here, because initComponents ran just before this in the
			// same invokeAndWait block.
			outputTxt.setText(ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the zip entry twice, once to compile it into the interpreter and once to read its text
	 * for display; the text is shown whatever the compile result was.
	 */
	private void loadprog(String progname)
	{
		readsaplfromserver(progname);
		outputTxt.setText(getFileContents(progname));
		this.outputTxt.setCaretPosition(0);
		this.evalTxt.setText("main");
	}

	public String readsaplfromserver(String saplfile)
	{
		try
		{
			// For primes.cfp the URL is jar: plus the code base plus allprogs.zip!/primes.cfp, an
			// entry inside one zip on the server.
			URL url = new URL("jar:" + this.getCodeBase().toString() + "allprogs.zip!/" + saplfile);
			JarURLConnection urlConn = (JarURLConnection) url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);
			InputStream is = new DataInputStream(urlConn.getInputStream());
			if (is == null)
			{
				return "ERROR: No sapl file found";
			}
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

	String getFileContents(String saplfile)
	{
		try
		{
			URL url = new URL("jar:" + this.getCodeBase().toString() + "allprogs.zip!/" + saplfile);
			JarURLConnection urlConn = (JarURLConnection) url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);
			InputStream is = new DataInputStream(urlConn.getInputStream());
			if (is == null)
			{
				return "ERROR: No sapl file found";
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			// program is rebuilt with a newline after each line, so showcode later shows the same
			// text; if reading fails partway, program keeps the lines read so far.
			program = "";
			while ((line = br.readLine()) != null)
			{
				program += line + "\n";
			}
			is.close();
			return program;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "ERROR: " + ex.getMessage();
		}
	}

	private void initComponents()
	{
		jScrollPane1 = new JScrollPane();
		outputTxt = new JTextArea();
		evalTxt = new JTextField();
		showcodeBtn = new JButton();
		evalLbl = new JLabel();
		reloadBtn = new JButton();
		evaluateBtn = new JButton();
		stopBtn = new JButton();
		progCombo = new JComboBox<>();

		outputTxt.setColumns(20);
		outputTxt.setFont(new java.awt.Font("Courier New", 0, 12));
		outputTxt.setLineWrap(true);
		outputTxt.setRows(5);
		jScrollPane1.setViewportView(outputTxt);

		evalTxt.setMinimumSize(new java.awt.Dimension(200, 20));
		evalTxt.setPreferredSize(new java.awt.Dimension(200, 20));
		// Pressing Enter in the field evaluates, just as the Evaluate button does.
		evalTxt.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				evaluate(evt);
			}
		});

		showcodeBtn.setText("Show Code");
		showcodeBtn.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				showcode(evt);
			}
		});

		evaluateBtn.setText("Evaluate");
		evaluateBtn.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				evaluate(evt);
			}
		});

		stopBtn.setText("Stop");
		// Stays disabled until a Runner starts; the Runner enables it and disables it again when
		// it ends.
		stopBtn.setEnabled(false);
		stopBtn.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				interruptOutput();
			}
		});

		evalLbl.setText("Evaluate:");

		reloadBtn.setText("Reload");
		reloadBtn.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				reload(evt);
			}
		});

		// Each entry names a file in allprogs.zip once changeProg adds .cfp to it.
		progCombo.setModel(new DefaultComboBoxModel<>(new String[] { "primes", "eval", "sprimes", "benchmarks", "parselibnew" }));
		progCombo.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				changeProg();
			}
		});
		progCombo.setName("progCombo");

		this.getContentPane().setLayout(new BorderLayout());

		JPanel btnPanel = new JPanel();
		this.add(btnPanel, BorderLayout.SOUTH);
		this.add(jScrollPane1, BorderLayout.CENTER);

		btnPanel.add(progCombo);
		btnPanel.add(reloadBtn);
		btnPanel.add(showcodeBtn);
		btnPanel.add(evalLbl);
		btnPanel.add(evalTxt);
		evalTxt.setText("main");
		btnPanel.add(evaluateBtn);
		btnPanel.add(stopBtn);
	}

	/**
	 * Compiles whatever the text area holds, so edited source can be tried at once; program is
	 * replaced by that text even if compiling throws.
	 */
	private void reload(ActionEvent evt)
	{
		interruptOutput();
		try
		{
			program = outputTxt.getText();
			inter.setFunctions(program);
			outputTxt.setText("Program correctly loaded");
			this.outputTxt.setCaretPosition(0);
			// Selecting the evaluation field's text lets the next expression be typed over it;
			// Swing clamps the end of 100 to the text length.
			this.evalTxt.setSelectionStart(0);
			this.evalTxt.setSelectionEnd(100);
		}
		catch (Exception ex)
		{
			outputTxt.setText(ex.getMessage());
			ex.printStackTrace();
		}
	}

	private void showcode(ActionEvent evt)
	{
		outputTxt.setText(program);
		this.outputTxt.setCaretPosition(0);
		this.evalTxt.setSelectionStart(0);
		this.evalTxt.setSelectionEnd(100);
	}

	/**
	 * Each evaluation starts a new thread, so the event thread stays free for the Stop button;
	 * an evaluation that still runs is stopped first.
	 */
	private void evaluate(ActionEvent evt)
	{
		String line = this.evalTxt.getText();
		interruptOutput();
		// outthread is replaced only after interruptOutput has waited out the previous Runner, so
		// at most one Runner evaluates at a time.
		outthread = new Runner(line);
		outthread.start();
	}

	public void changeProg()
	{
		String prog = (String) this.progCombo.getSelectedItem();
		interruptOutput();
		// A combo entry such as "eval" becomes the file name eval.cfp.
		loadprog(prog + ".cfp");
	}

	/** Stops the evaluation that still runs, if there is one. */
	private void interruptOutput()
	{
		if (outthread == null || !outthread.isAlive())
			return;
		try
		{
			// The flag is set before interrupt so the runner's handler can tell a stop from an
			// ordinary error.
			stopped = true;
			outthread.interrupt();
			// wait until the evaluation thread has ended, so that the reset below does not run
			// beside it
			while (outthread.isAlive())
				Thread.sleep(100);
			// Runs after the Runner has ended, so the evaluator is emptied only once nothing is
			// using it; the Runner clears stopped itself before it ends, so the flag is false
			// again here.
			inter.reset();
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Produces the same bracketed rendering as Main.printRes but appends it to the text area; it
	 * is called from the Runner thread, so evaluation and appending both happen off the event
	 * thread.
	 */
	void printRes(Interpreter interpreter) throws Exception
	{
		int nrapp = 0;
		int type;
		while ((type = interpreter.printer.getExpression()) == Interpreter.APP)
			nrapp++;
		if (nrapp > 0)
			outputTxt.append("(");
		switch (type)
		{
			case Interpreter.NUM:
				outputTxt.append("" + interpreter.printer.getIntValue());
				break;
			case Interpreter.BOOL:
				outputTxt.append("" + interpreter.printer.getBoolValue());
				break;
			case Interpreter.CHAR:
				outputTxt.append("" + interpreter.printer.getCharValue());
				break;
			case Interpreter.FUNC:
				outputTxt.append("" + interpreter.printer.getFuncValue());
				break;
			case Interpreter.STRING:
				outputTxt.append("" + interpreter.printer.getStringValue());
				break;
			default:
				break;
		}
		for (int i = 0; i < nrapp; i++)
		{
			outputTxt.append(" ");
			printRes(interpreter);
		}
		if (nrapp > 0)
			outputTxt.append(")");

	}

	/**
	 * Swallows any exception after printing its trace, so a caller cannot tell a failure from
	 * success.
	 */
	void printEvalString(Interpreter inter)
	{
		try
		{
			printRes(inter);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Evaluates one expression and uses the applet's inter, text area and Stop button directly.
	 */
	class Runner extends Thread
	{
		String line;

		Runner(String line)
		{
			this.line = line;
		}

		public void run()
		{
			stopBtn.setEnabled(true);
			outputTxt.setText("");
			try
			{
				long time1 = System.currentTimeMillis();
				inter.setExpression(line);
				// printRes, not printEvalString, so that a failure of the evaluation or a stop
				// reaches the handler below.
				printRes(inter);
				long time2 = System.currentTimeMillis();
				// Shows the elapsed milliseconds with one decimal: 2450 ms gives 2 and (24 % 10) =
				// 4, printed as 2.4s.
				outputTxt.append("\ntime: " + (time2 - time1) / 1000 + "." + (time2 - time1) / 100 % 10 + "s");
			}
			catch (Exception ex)
			{
				// A stop is reported below the partial output, while any other error replaces the
				// output with its message.
				if (stopped)
					outputTxt.append("\nInterrupted\n");
				else
					outputTxt.setText(ex.getMessage());
				ex.printStackTrace();
			}
			evalTxt.setSelectionStart(0);
			evalTxt.setSelectionEnd(100);
			stopBtn.setEnabled(false);
			// Cleared last so that the next evaluation starts unflagged.
			stopped = false;
		}
	}
}
