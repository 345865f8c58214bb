/*
 * Tests the lorveria canvas applet on an AppletPage beside a ClientApplet named saplapplet, which
 * runs the program that handles the canvas's events. startPage adds both applets, passes the
 * figure list encoded with EncodeDecode as content, starts the page, then makes the page call that
 * loads saplapplet's program and returns the canvas's DrawPanel. Drawing is checked by painting
 * the panel into an image and testing single pixels for black; calls to the page are checked from
 * what is printed while an action runs.
 */
package lorveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import browser.AppletPage;
import jme.ClientAppletTest;
import jme.MainAppletTest;

public class CanvasTest
{
	/**
	 * Five figures: a line, a polyline, an oval, a rectangle and a button labelled Clear.
	 */
	static final String FIGURES = "[GraphLine (10,10)(100,10),GraphPolyLine [(20,40),(60,80),(100,40)],"
			+ "GraphOval (120,20)(200,80),GraphRectangle (20,100)(200,160),GraphButton \"Clear\"]";
	static DrawPanel panel;

	/**
	 * A page with saplapplet and an editable canvas showing content (none when null); the page call
	 * loads saplapplet's program.
	 */
	static DrawPanel startPage(File codebase, String content, String... loadcall) throws Exception
	{
		AppletPage page = new AppletPage(codebase.toURI().toURL());
		page.add("jme.ClientApplet", Map.of("name", "saplapplet", "width", "0", "height", "0"));
		// Copied into a HashMap because Map.of gives an unmodifiable map and content is added only
		// when given.
		Map<String, String> params = new HashMap<>(Map.of("state", "s0", "callback", "cb", "appletid", "canvas1", "width", "400",
				"height", "300", "editable", "True", "toSSapl", "toS", "fromSSapl", "fromS", "eventwrap", "eventwrap"));
		if (content != null)
			params.put("content", EncodeDecode.encodeString(content));
		canvas c = (canvas) page.add("lorveria.canvas", params);
		page.start();
		// The first of loadcall is the method name; the rest are its string arguments.
		page.call("saplapplet", loadcall[0], java.util.Arrays.copyOfRange(loadcall, 1, loadcall.length));
		return c.panel;
	}

	@BeforeClass
	public static void startPage() throws Exception
	{
		panel = startPage(new File("target"), FIGURES, "readsaplfromjar");
	}

	static void mouse(DrawPanel panel, int id, int x, int y) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	static boolean drawnAt(int x, int y)
	{
		// The image matches the canvas's 400 by 300 size parameters.
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		panel.paint(image.getGraphics());
		return image.getRGB(x, y) == Color.black.getRGB();
	}

	/** What the page window prints while the action runs. */
	static String pageCalls(Runnable action)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try
		{
			action.run();
		}
		finally
		{
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void contentFiguresAreReadAndDrawn() throws Exception
	{
		assertEquals("s0", panel.state);
		// (50,10) lies on the line along y = 10; (40,60) on the polyline's first segment, which
		// rises one in y per step in x from (20,40); (200,50) is the oval's rightmost point,
		// midway between y 20 and 80; (100,160) is on the rectangle's bottom edge.
		assertTrue(drawnAt(50, 10));
		assertTrue(drawnAt(40, 60));
		assertTrue(drawnAt(200, 50));
		assertTrue(drawnAt(100, 160));
		assertNotNull(MainAppletTest.button(panel.btn_panel, "Clear"));
	}

	@Test
	public void mousePressAddsTheBoxOfThePageProgram() throws Exception
	{
		assertTrue(!drawnAt(310, 200));
		// With the jar's program a press adds a 20 by 20 rectangle from the press point, here
		// (300,200) to (320,220), at the end of the list while the state stays s0; (310,200) lies
		// on its top edge.
		mouse(panel, MouseEvent.MOUSE_PRESSED, 300, 200);
		assertEquals("s0", panel.state);
		assertTrue(panel.content, panel.content.endsWith("GraphButton \"Clear\",GraphRectangle (300,200)(320,220)]"));
		assertTrue(drawnAt(310, 200));
		mouse(panel, MouseEvent.MOUSE_DRAGGED, 350, 250);
		// Dragging leaves the added rectangle unchanged.
		assertTrue(panel.content, panel.content.endsWith(",GraphRectangle (300,200)(320,220)]"));
	}

	@Test
	public void mouseReleaseGivesThePageThePicture() throws Exception
	{
		String calls = pageCalls(() -> {
			try
			{
				mouse(panel, MouseEvent.MOUSE_RELEASED, 10, 10);
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
		assertTrue(calls, calls.startsWith("page call: finishModal [canvas1, "));
		// The encoded picture sits between the first comma and the closing bracket of the printed
		// call.
		String picture = EncodeDecode.decodeString(calls.substring(calls.indexOf(", ") + 2, calls.indexOf("]\n")));
		// The expectation uses panel.content itself, so it holds whether or not another test has
		// already added figures; the parameters follow in the order toSSapl, fromSSapl, state,
		// callback, appletid, eventwrap, width and height.
		assertEquals("GraphPicture \"toS\" \"fromS\" \"s0\" \"cb\" \"canvas1\" \"eventwrap\" 400 300 " + panel.content, picture);
	}

	@Test
	public void updatePageButtonCallsClearFigs() throws Exception
	{
		AbstractButton update = MainAppletTest.button(panel.btn_panel, "Update Page");
		assertEquals("page call: clearFigs []\n", pageCalls(update::doClick));
	}

	/** A page whose program answers each event with the event as state and the figures unchanged. */
	static DrawPanel eventsPage() throws Exception
	{
		// The answer is the event, then the marker @#@, then the figures, so the event becomes the
		// new state and the figures stay as they were.
		String events = "eventwrap to from callback state figs event = string_append event (string_append \"@#@\" figs)\n";
		// Each call builds a new code base and page, so these tests do not change the shared
		// panel.
		return startPage(ClientAppletTest.codebaseWith("events", events), FIGURES, "readsaplfromserver", "events");
	}

	@Test
	public void mousePressAndGraphButtonClickAreHandedToEventwrap() throws Exception
	{
		DrawPanel other = eventsPage();
		mouse(other, MouseEvent.MOUSE_PRESSED, 5, 6);
		assertEquals("[MouseDown (5,6)]", other.state);
		MainAppletTest.click(MainAppletTest.button(other.btn_panel, "Clear"));
		assertEquals("[ButtonEvent \"Clear\"]", other.state);
		assertEquals(FIGURES, other.content);
	}

	@Test
	public void pageWithoutContentStartsWithNoFigures() throws Exception
	{
		DrawPanel empty = startPage(new File("target"), null, "readsaplfromjar");
		// Without a content parameter the figure list starts empty, and a press at (30,40) adds
		// the rectangle to (50,60).
		assertEquals("[]", empty.content);
		mouse(empty, MouseEvent.MOUSE_PRESSED, 30, 40);
		assertEquals("[GraphRectangle (30,40)(50,60)]", empty.content);
	}

	@Test
	public void graphButtonOfSetFigsOnTheShownPageShowsAndIsHandedToEventwrap() throws Exception
	{
		DrawPanel other = eventsPage();
		((canvas) SwingUtilities.getAncestorOfClass(canvas.class, other)).setFigs("[GraphButton \"Go\"]");
		// invokeAndWait of an empty task returns only after tasks queued earlier have run, letting
		// work queued by setFigs finish first.
		SwingUtilities.invokeAndWait(() -> {});
		AbstractButton go = MainAppletTest.button(other.btn_panel, "Go");
		// A visible button with a nonzero size shows it has been laid out on the page.
		assertTrue(go.isShowing() && go.getWidth() > 0 && go.getHeight() > 0);
		MainAppletTest.click(go);
		assertEquals("[ButtonEvent \"Go\"]", other.state);
	}
}
