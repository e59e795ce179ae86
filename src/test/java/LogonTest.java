/*
 * Tests the logon and GSJC's parameters against a Peer that answers on 127.0.0.1. The logon helper
 * runs Telnet.Logon in a FutureTask on a thread of its own, writes a prompt and returns once that
 * thread blocks for typed input; type then feeds keys to the console as AWT events, and line reads
 * what the client sends, one line at a time. The logon field carries the FutureTask from the
 * helper to the test, which reads its result with get. tearDown closes the peer when a test made
 * one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class LogonTest
{
	Peer peer;

	@After
	public void tearDown() throws Exception
	{
		if (peer != null)
			peer.close();
	}

	@Test
	public void appletReadsItsParametersAndValuesPutAtRunTime()
	{
		GSJC gsjc = new GSJC();
		gsjc.setStub(new AppletStub()
		{
			// FontStyle answers "0x1" and every other name answers "false".
			public String getParameter(String strName) { return strName.equals("FontStyle") ? "0x1" : "false"; }
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int nWidth, int nHeight) {}
		});
		gsjc.init();
		assertEquals(Font.BOLD, gsjc.nFontStyle);
		// Peer.console finds the console through GSJC.thisInstance, which this init set.
		assertEquals(Font.BOLD, Peer.console().getFont().getStyle());
		assertFalse(gsjc.bMSDOSFrame);
		gsjc.putParameter("encryptedSession", "true");
		assertEquals("true", gsjc.getParameter("encryptedSession"));
		gsjc.putParameter("encryptedSession", null);
		// With the run-time value removed, the lookup falls back to the applet stub's "false".
		assertEquals("false", gsjc.getParameter("encryptedSession"));
	}

	@Test
	public void startLogsOnFromParametersAndShowsTheScreen() throws Exception
	{
		// Peer.session passes user=bob, password=pw and domain=D as parameters, so nothing is
		// typed during this logon.
		peer = Peer.session(0);
		// "bob": 'b' | 0x80, then "ob" in hex; "pw" and "D" in hex; the heartbeat interval
		assertEquals("\u00E26F62\n7077\n44\n30\r\n", peer.strLogon);

		// Words are low byte first, so 3, 0, 2, 0 gives 3 columns and 2 rows.
		peer.send(163, 3, 0, 2, 0);								// BUF_SIZE 3x2
		// A plain LINE carries the characters and then their attributes: 6 bytes for a row 3 cells
		// wide.
		peer.send(160, 0, 1, 0, 6, 0, 'H', 'i', '!', 7, 7, 7);	// plain LINE, row 1
		Peer.waitFor(() -> Peer.console().getChar(2, 1) == '!');
		assertEquals('H', Peer.console().getChar(0, 1));
	}

	@Test
	public void typedLogonSendsTheInputAndReadsTheParameterPacket() throws Exception
	{
		Telnet telnet = new Telnet();
		Thread thread = logon(telnet, "Login:");
		type("al\bx\n");
		// Backspace removes 'l', so the user is "ax"; 'a' goes as 'a' | 0x80 = 0xE1 and 'x' as hex
		// 78.
		assertEquals("\u00E178\n", line());

		peer.out.write("\r\nPassword:".getBytes());
		// Keys are typed only after the logon thread has read the new prompt and blocked for input
		// again.
		Peer.waitFor(() -> thread.getState() == Thread.State.WAITING);
		type("pw");
		// The password is echoed as '*': after "\r\n", "Password:" fills columns 0-8 of row 1, so
		// the stars land on columns 10 and 11.
		Peer.waitFor(() -> Peer.console().getChar(10, 1) == '*' && Peer.console().getChar(11, 1) == '*');
		type("\n");
		assertEquals("7077\n", line());

		peer.out.write("\r\nDomain:".getBytes());
		Peer.waitFor(() -> thread.getState() == Thread.State.WAITING);
		type("\n");
		// An empty domain goes out as an empty line, and getDomain then gives ".".
		assertEquals("\n", line());
		// With no HBTime parameter the heartbeat line is 30.
		assertEquals("30\r\n", line());
		byte[] byPacket = new byte[200];	// a length byte above 127
		byPacket[1] = (byte)200;
		// Byte 1 holds the packet's length, 200, which would be -56 as a signed byte; byte 13 set
		// to 1 makes encryptedSession "true".
		byPacket[13] = 1;
		peer.out.write(byPacket);

		// The timeout makes a hanging logon fail the test after 10 seconds instead of blocking it.
		assertTrue(logon.get(10, TimeUnit.SECONDS));
		assertEquals("true", GSJC.thisInstance.getParameter("encryptedSession"));
		assertEquals("ax", telnet.getUser());
		assertEquals(".", telnet.getDomain());
	}

	@Test
	public void emptyUserNameEndsTheLogon() throws Exception
	{
		logon(new Telnet(), "Login:");
		type("\n");
		// An empty user name ends the logon with false, and the peer sends nothing more.
		assertFalse(logon.get());
	}

	@Test
	public void closedConnectionFailsTheLogon() throws Exception
	{
		logon(new Telnet(), "Login:");
		GSJC.thisInstance.putParameter("password", "pw");
		GSJC.thisInstance.putParameter("domain", "D");
		// With the password and domain given as parameters no further prompt is needed, so the
		// client meets end of stream where it expects the parameter packet.
		peer.socket.shutdownOutput();		// no more prompts and no parameter packet
		type("a\n");
		assertFalse(logon.get(10, TimeUnit.SECONDS));
	}

	/**
	 * Set by the logon helper and read by the test that called it.
	 */
	FutureTask<Boolean> logon;

	// Telnet.Logon on a thread of its own, connected to a new peer that sends the prompt; returns
	// once the logon waits for typed input
	Thread logon(Telnet telnet, String strPrompt) throws Exception
	{
		peer = new Peer();
		Peer.show();
		// Peer.show has run first, so Peer.console and GSJC.thisInstance exist when the logon
		// starts.
		logon = new FutureTask<>(() -> telnet.Logon(new Socket("127.0.0.1", peer.server.getLocalPort()), Peer.console()));
		Thread thread = new Thread(logon);
		thread.start();
		peer.accept();
		peer.out.write(strPrompt.getBytes());
		Peer.waitFor(() -> thread.getState() == Thread.State.WAITING);
		return thread;
	}

	String line() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// c starts at 0 only to enter the loop; each byte read is appended, the closing '\n'
		// included.
		for (int c = 0; c != '\n'; sb.append((char)c))
			c = peer.in.readUnsignedByte();
		return sb.toString();
	}

	// Each character as a key press and a key typed event on the console
	static void type(String strKeys)
	{
		Console console = Peer.console();
		for (char c : strKeys.toCharArray())
		{
			// Enter and Backspace use their own virtual keys, and every other character uses its
			// extended key code.
			int nCode = (c == '\n') ? KeyEvent.VK_ENTER : (c == '\b') ? KeyEvent.VK_BACK_SPACE : KeyEvent.getExtendedKeyCodeForChar(c);
			console.dispatchEvent(new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, 0, nCode, c));
			// KEY_TYPED events carry VK_UNDEFINED, as AWT delivers them.
			console.dispatchEvent(new KeyEvent(console, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		}
	}
}
