/*
 * Stand-in for the page window of a web browser's Java plug-in, which this machine lacks. It holds
 * only what the applets call: getWindow gives the window of the page, and call prints each call,
 * its name and its arguments, on standard output, as the page script would receive it.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		return new JSObject();
	}

	public Object call(String name, Object[] args)
	{
		System.out.println("page call: " + name + " " + Arrays.toString(args));
		// Always null in this stub, unlike the plug-in, which returns the script function's
		// result.
		return null;
	}
}
