/*
 * Starts the client either as an applet in a page or from main, where name=value arguments fill a
 * parameter table and a Frame hosts the applet. init must run before start: it stores the instance
 * in thisInstance, reads the display options and adds the 80x25 Console that start's thread hands
 * first to Telnet.Logon and then to a Reader and a Writer on the same socket. Parameter lookups
 * try the run-time table first, and only an applet in a page falls back to its page's values.
 * setCaption reaches the console and the window title through thisInstance.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

// The client's start: an applet that also runs standalone in a window of its own
// (java -jar gsjc.jar host=... port=...). It logs on over Telnet, then runs a Reader and a Writer.
public class GSJC extends Applet
{
	/**
	 * Set by init and read by the static setCaption, so setCaption works only after init; a later
	 * init makes the newer instance the one it reaches.
	 */
	static GSJC thisInstance;

	boolean bStandAlone = false;
	byte[] byMangler = new byte[GS_Crypt.LRAENC_LOGONNAME_POS + 256];	// logon key and user name
	Class classGS_Crypt = GS_NullCrypt.class;
	boolean bMSDOSFrame;
	boolean bTopLeftLocation;
	int nFontStyle = Font.PLAIN;

	private Hashtable htParameters = new Hashtable();	// the standalone parameters and those put at run time
	private Frame frame;
	private Console console;

	public static void main(String[] args)
	{
		GSJC gsjc = new GSJC();
		// Set before init so that getParameter answers from the table alone, since main sets no
		// applet stub for super.getParameter to ask.
		gsjc.bStandAlone = true;

		for (int i = 0; i < args.length; i++)
		{
			int nPos = args[i].indexOf('=');
			// An argument without '=', or starting with it, is skipped; "a=b=c" gives a the value
			// "b=c", because only the first '=' splits.
			if (nPos > 0)
				gsjc.putParameter(args[i].substring(0, nPos), args[i].substring(nPos + 1));
		}

		gsjc.frame = new Frame("GSJC");
		gsjc.frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		gsjc.frame.add(gsjc);
		gsjc.init();
		gsjc.frame.setSize(680, 480);
		gsjc.frame.setVisible(true);
		gsjc.start();
	}

	public void init()
	{
		thisInstance = this;

		// Boolean.valueOf gives false for null or for anything but "true" in any case, so a
		// missing parameter turns the option off.
		bMSDOSFrame = Boolean.valueOf(getParameter("MSDOSFrame")).booleanValue();
		bTopLeftLocation = Boolean.valueOf(getParameter("TopLeftLocation")).booleanValue();
		String strFontStyle = getParameter("FontStyle");
		if (strFontStyle != null)
		{
			try {
				// Integer.decode takes decimal, 0x hex or leading-0 octal, so "0x1" gives 1, which
				// is Font.BOLD; a bad value is only reported and the style stays Font.PLAIN.
				nFontStyle = Integer.decode(strFontStyle).intValue();
			} catch (Exception e) {
				System.err.println("\nException occured:");
				e.printStackTrace();
			}
		}

		setLayout(new BorderLayout());
		console = new Console(80, 25);
		console.setBorder(2, true);
		console.setFocusTraversalKeysEnabled(false);	// Tab goes to the server
		add(console, BorderLayout.CENTER);
	}

	public void start()
	{
		// The logon waits for typed input, so it runs on a thread of its own
		new Thread()
		{
			public void run()
			{
				Connect();
			}
		}.start();
	}

	void Connect()
	{
		String strHost = getParameter("host");
		if (strHost == null)
			strHost = getCodeBase().getHost();
		String strPort = getParameter("port");

		try {
			// Port 23 when none is given; a port that is not a number throws
			// NumberFormatException, which the catch below prints.
			Socket socket = new Socket(strHost, (strPort == null) ? 23 : Integer.parseInt(strPort));
			Telnet telnet = new Telnet();

			// A failed logon closes the socket and ends this thread without a Reader or a Writer.
			if (!telnet.Logon(socket, console))
			{
				socket.close();
				return;
			}
			setCaption(telnet.getDomain() + "\\" + telnet.getUser());
			new Reader(socket, console).start();
			new Writer(socket, console).start();
		} catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
		}
	}

	public String getParameter(String strName)
	{
		String strValue = (String)htParameters.get(strName);
		// A value put at run time always wins; otherwise a standalone run gives null, and
		// putParameter(name, null) brings back the page's value in an applet.
		return (strValue != null || bStandAlone) ? strValue : super.getParameter(strName);
	}

	void putParameter(String strName, String strValue)
	{
		if (strValue == null)
			htParameters.remove(strName);
		else
			htParameters.put(strName, strValue);
	}

	public URL getCodeBase()
	{
		// Standalone, this is the location the class was loaded from, which Connect uses for its
		// default host.
		return bStandAlone ? GSJC.class.getProtectionDomain().getCodeSource().getLocation() : super.getCodeBase();
	}

	public Image getImage(URL url, String strName)
	{
		// Standalone, url is ignored and the image is loaded as a resource next to GSJC.class.
		return bStandAlone ? Toolkit.getDefaultToolkit().getImage(GSJC.class.getResource(strName)) : super.getImage(url, strName);
	}

	static void setCaption(String strCaption)
	{
		thisInstance.console.setCaption(strCaption);
		thisInstance.console.redraw();
		// Only main creates a frame, so an applet in a page changes just the console's caption.
		if (thisInstance.frame != null)
			thisInstance.frame.setTitle(strCaption);
	}
}
