/*
 * Stand-in for the applets' host, a web page in a browser with its Java plug-in, which this
 * machine lacks. It does only the host's part: it creates the applets that its command line
 * names, gives each its parameters, a stub and the page's context, calls init and start in turn,
 * shows them in one window, and then makes the page script's calls into the named applets.
 *
 *   AppletPage [-codebase DIR] CLASS [PARAM=VALUE ...] ... [-call APPLET METHOD [-arg TEXT ...]] ...
 *
 * The parameter name gives an applet its name; width and height its size.
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

public class AppletPage implements AppletContext
{
	private URL codebase;
	private List<Applet> applets = new ArrayList<>();
	private Map<String, Applet> named = new HashMap<>();

	public AppletPage(URL codebase)
	{
		this.codebase = codebase;
	}

	/**
	 * Creates an applet of the class, with its parameters, its stub and this page as context.
	 */
	public Applet add(String classname, Map<String, String> params) throws Exception
	{
		Applet applet = (Applet) Class.forName(classname).getDeclaredConstructor().newInstance();
		applet.setStub(new AppletStub()
		{
			// Always true here, even before start; a browser's stub answers true only from just
			// before start until just before stop.
			public boolean isActive()
			{
				return true;
			}

			// Here the document base is the code base; in a browser it is the URL of the page that
			// holds the applet.
			public URL getDocumentBase()
			{
				return codebase;
			}

			public URL getCodeBase()
			{
				return codebase;
			}

			public String getParameter(String name)
			{
				return params.get(name);
			}

			public AppletContext getAppletContext()
			{
				return AppletPage.this;
			}

			public void appletResize(int width, int height)
			{
			}
		});
		applet.setPreferredSize(new Dimension(Integer.parseInt(params.getOrDefault("width", "800")),
				Integer.parseInt(params.getOrDefault("height", "500"))));
		applets.add(applet);
		if (params.containsKey("name"))
			named.put(params.get("name"), applet);
		return applet;
	}

	/**
	 * Starts the applets in the order they were added and shows them in one window.
	 */
	public void start() throws Exception
	{
		JFrame frame = new JFrame("AppletPage");
		frame.setLayout(new FlowLayout());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		for (Applet applet : applets)
		{
			applet.init();
			applet.start();
			frame.add(applet);
		}
		EventQueue.invokeAndWait(() -> {
			frame.pack();
			frame.setVisible(true);
		});
	}

	/**
	 * The page script's call of a public method of the named applet, with string arguments.
	 */
	public Object call(String name, String method, String... args) throws Exception
	{
		Applet applet = named.get(name);
		for (Method m : applet.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length)
				return m.invoke(applet, (Object[]) args);
		throw new NoSuchMethodException(name + "." + method);
	}

	public Applet getApplet(String name)
	{
		return named.get(name);
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(applets);
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return null;
	}

	public void showDocument(URL url)
	{
	}

	public void showDocument(URL url, String target)
	{
	}

	public void showStatus(String status)
	{
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return null;
	}

	public static void main(String[] args) throws Exception
	{
		String base = ".";
		List<String> classes = new ArrayList<>();
		List<Map<String, String>> params = new ArrayList<>();
		List<List<String>> calls = new ArrayList<>();
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-codebase"))
				base = args[++i];
			else if (args[i].equals("-call"))
				calls.add(new ArrayList<>(List.of(args[++i], args[++i])));
			else if (args[i].equals("-arg"))
				calls.get(calls.size() - 1).add(args[++i]);
			else if (args[i].contains("="))
				params.get(params.size() - 1).put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			else
			{
				classes.add(args[i]);
				params.add(new HashMap<>());
			}
		}
		AppletPage page = new AppletPage(new File(base).toURI().toURL());
		for (int i = 0; i < classes.size(); i++)
			page.add(classes.get(i), params.get(i));
		page.start();
		for (List<String> call : calls)
		{
			Object result = page.call(call.get(0), call.get(1), call.subList(2, call.size()).toArray(new String[0]));
			System.out.println("page: " + call.get(0) + "." + call.get(1) + " gave " + result);
		}
	}
}
