/*
 * Drives the MainApplet's Swing interface on an AppletPage: widgets are found by type or button
 * text in the component tree and changed on the event thread. Results appear later, so evaluate
 * clicks Evaluate and then polls the output until a time line shows, or until Stop is disabled
 * with some text present. All tests share one applet, its text area and its expression field, set
 * up once; tests that need a program select it first. What was shown and evaluated right after
 * start is saved, so the first test still sees it whatever ran before.
 */
package jme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import browser.AppletPage;

public class MainAppletTest
{
	static MainApplet applet;
	static JTextArea output;
	static JTextField expression;
	static String shownAfterInit;
	static String mainAfterInit;

	/** The first component below c of the class that passes the test. */
	public static <T> T find(Container c, Class<T> type, Predicate<T> test)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	public static AbstractButton button(Container c, String text)
	{
		return find(c, AbstractButton.class, b -> b.getText().equals(text));
	}

	public static void click(AbstractButton button) throws Exception
	{
		// doClick runs the button's listeners on the event thread, and invokeAndWait returns only
		// after they finish.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls every 50 ms for at most 400 tries, about 20 seconds; the final assert fails the
		// test if the condition never held.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@BeforeClass
	public static void startPage() throws Exception
	{
		AppletPage page = new AppletPage(new File("target").toURI().toURL());
		applet = (MainApplet) page.add("jme.MainApplet", Map.of("memsize", "300000"));
		page.start();
		// The first text area serves both as the output and as the program editor, as the Reload
		// test shows.
		output = find(applet, JTextArea.class, t -> true);
		expression = find(applet, JTextField.class, t -> true);
		shownAfterInit = output.getText();
		mainAfterInit = evaluate(expression.getText());
	}

	static String evaluate(String text) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Clearing first keeps the wait condition from being met by text left over from an
			// earlier evaluation.
			output.setText("");
			expression.setText(text);
		});
		click(button(applet, "Evaluate"));
		// The second case ends the wait for output that carries no time line, once Stop is
		// disabled again.
		waitFor(() -> output.getText().contains("time:") || !button(applet, "Stop").isEnabled() && !output.getText().isEmpty());
		return output.getText();
	}

	static void choose(String program) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> find(applet, JComboBox.class, b -> true).setSelectedItem(program));
	}

	@Test
	public void shownProgramsLoadAndEvaluate() throws Exception
	{
		assertTrue(shownAfterInit.startsWith("|| primes"));
		// The result, a newline, then the time with one decimal digit and a trailing s.
		assertTrue(mainAfterInit.matches("7927\ntime: \\d+\\.\\ds"));
		choose("eval");
		assertTrue(output.getText().startsWith("|| eval"));
		assertTrue(evaluate("main").startsWith("5008\ntime: "));
	}

	@Test
	public void reloadCompilesTheEditedText() throws Exception
	{
		choose("sprimes");
		// A definition is appended to the shown program text, which Reload then compiles.
		SwingUtilities.invokeAndWait(() -> output.setText(output.getText() + "twice n = mult 2 n\n"));
		click(button(applet, "Reload"));
		assertEquals("Program correctly loaded", output.getText());
		assertTrue(evaluate("twice (count 2 100 0)").startsWith("50\ntime: "));
		click(button(applet, "Show Code"));
		assertTrue(output.getText().endsWith("twice n = mult 2 n\n"));
		SwingUtilities.invokeAndWait(() -> output.setText("f x = add (x 1\n"));
		click(button(applet, "Reload"));
		assertEquals("line 1: missing )", output.getText());
	}

	static void startLongEvaluation() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> expression.setText("el 100000 primes"));
		click(button(applet, "Evaluate"));
		// Stop being enabled shows that the evaluation has started; the extra sleep lets it run
		// for a while before it is interrupted.
		waitFor(() -> button(applet, "Stop").isEnabled());
		Thread.sleep(300);
	}

	@Test
	public void stopOrANewEvaluationEndsALongEvaluation() throws Exception
	{
		choose("primes");
		startLongEvaluation();
		click(button(applet, "Stop"));
		waitFor(() -> !button(applet, "Stop").isEnabled());
		assertTrue(output.getText(), output.getText().contains("Interrupted"));
		assertTrue(evaluate("main").startsWith("7927\n"));
		startLongEvaluation();
		// A new evaluation started while the long one runs must end it and show only its own
		// result, which startsWith checks.
		SwingUtilities.invokeAndWait(() -> expression.setText("main"));
		click(button(applet, "Evaluate"));
		waitFor(() -> output.getText().contains("time:"));
		assertTrue(output.getText(), output.getText().startsWith("7927\ntime: "));
	}
}
