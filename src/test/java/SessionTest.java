/*
 * Tests the session after the logon: Peer.session runs GSJC.main against a Peer, answers the logon
 * and reads the first heartbeat record. Each test then sends server messages as raw bytes with
 * send and sendText and checks the console, or dispatches key and mouse events to the console and
 * compares each 20-byte input record from Peer.record with one built by keyRecord or mouseRecord
 * on top of bytes. notification reads a message the client sends on its own. tearDown closes the
 * peer and disposes the windows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

// The session after the logon: Reader into Console, Writer from the Console's events
public class SessionTest
{
	Peer peer;

	@After
	public void tearDown() throws Exception
	{
		// Peer.close also disposes every frame, including the window GSJC.main opened.
		peer.close();
	}

	@Test
	public void screenMessagesReachTheConsole() throws Exception
	{
		peer = Peer.session(0);
		peer.send(163, 10, 0, 3, 0);							// BUF_SIZE 10x3
		// compressed LINE, row 0: 'A', DE DE, 5 x 'x', "BCD", then 10 x attribute 0x1E
		peer.send(160, 1, 0, 0, 14, 0, 'A', 0xDE, 0xDE, 0xDE, 5, 0, 'x', 'B', 'C', 'D', 0xDE, 10, 0, 0x1E);
		// 20 bytes for a 10-wide row: 10 characters, with 0xC4 and 'q' in columns 0 and 1, then 10
		// attributes.
		peer.send(160, 0, 2, 0, 20, 0, 0xC4, 'q', 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0);	// plain LINE, row 2
		peer.send(161, 50, 0, 0, 0, 0, 0, 0, 0);				// CURSOR_INFO
		// Type 200 is unknown; its 4-byte length of 3 lets the reader skip 1, 2, 3 and go on to
		// the next message.
		peer.send(200, 3, 0, 0, 0, 1, 2, 3);					// unknown, 3 bytes
		peer.send(162, 4, 0, 1, 0);								// CURSOR_POS 4,1
		Console console = Peer.console();
		// CURSOR_POS was sent last, so once it shows, the messages before it have been read.
		Peer.waitFor(() -> console.getCursorPos().equals(new Dimension(4, 1)));

		assertEquals(10, console.getColumns());
		// The 14 compressed bytes, 1 + 2 + 4 + 3 + 4, expand to 'A', a single 0xDE, five 'x' and
		// "BCD", ten characters in all, and then DE 10 0 1E gives all ten attributes 0x1E.
		assertEquals("A\u00DExxxxxBCD", new String(new char[] { console.getChar(0, 0), console.getChar(1, 0), console.getChar(2, 0),
			console.getChar(3, 0), console.getChar(4, 0), console.getChar(5, 0), console.getChar(6, 0), console.getChar(7, 0),
			console.getChar(8, 0), console.getChar(9, 0) }));
		assertEquals(0x1E, console.getAttributes(9, 0));
		assertEquals('\u00C4', console.getChar(0, 2));
		assertEquals('q', console.getChar(1, 2));
	}

	@Test
	public void keysSendKeyRecords() throws Exception
	{
		peer = Peer.session(0);
		Console console = Peer.console();
		console.dispatchEvent(new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SEMICOLON, ':'));
		console.dispatchEvent(new KeyEvent(console, KeyEvent.KEY_RELEASED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SEMICOLON, ':'));
		// Shift with ';' gives virtual key 0xBA and shift state 0x10; the press and the release
		// send key-down 1 and then 0.
		assertArrayEquals(keyRecord(1, 0xBA, ':', 0x10), peer.record());
		assertArrayEquals(keyRecord(0, 0xBA, ':', 0x10), peer.record());

		KeyEvent tab = new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t');
		console.dispatchEvent(tab);
		// A Tab press on its own yields both a down and an up record, and the event is consumed so
		// that focus traversal does not take it.
		assertArrayEquals(keyRecord(1, 9, 9, 0), peer.record());
		assertArrayEquals(keyRecord(0, 9, 9, 0), peer.record());
		assertTrue(tab.isConsumed());
	}

	// A key record: key down, virtual key, character, shift state
	static byte[] keyRecord(int nDown, int nKey, int nChar, int nShifts)
	{
		// Record type 1 at byte 0, key-down at 4, a 1 at 8, the virtual key at 10, the character
		// at 14 and the shift state at 16.
		return bytes(0, 1, 4, nDown, 8, 1, 10, nKey, 14, nChar, 16, nShifts);
	}

	// 20 bytes, set as pairs of index and value
	static byte[] bytes(int... nPairs)
	{
		byte[] by = new byte[20];
		for (int i = 0; i < nPairs.length; i += 2)
			by[nPairs[i]] = (byte)nPairs[i + 1];
		return by;
	}

	@Test
	public void mouseSendsMouseRecordsWithTheCell() throws Exception
	{
		peer = Peer.session(0);
		Console console = Peer.console();
		Dimension cell = console.getCharSize();
		// the grid is centred: column 3, row 2 lie here
		int nLeft = (console.getWidth() - 80 * cell.width) / 2;
		int x = nLeft + 3 * cell.width + 1;
		// The +1 puts the point inside the cell rather than on its edge.
		int y = (console.getHeight() - 25 * cell.height) / 2 + 2 * cell.height + 1;

		mouse(MouseEvent.MOUSE_PRESSED, x, y, 1, InputEvent.CTRL_DOWN_MASK);
		// Ctrl gives shift state 0x08, with button 1 down and flags 0.
		assertArrayEquals(mouseRecord(3, 2, 1, 0x08, 0), peer.record());
		mouse(MouseEvent.MOUSE_CLICKED, x, y, 2, 0);
		assertArrayEquals(mouseRecord(3, 2, 1, 0, 2), peer.record());
		// A double click gives the button-down record with flag 2, then one with no button.
		assertArrayEquals(mouseRecord(3, 2, 0, 0, 0), peer.record());
		mouse(MouseEvent.MOUSE_DRAGGED, x + cell.width, y, 1, 0);
		// Dragging one cell to the right reports column 4 with flag 1.
		assertArrayEquals(mouseRecord(4, 2, 1, 0, 1), peer.record());

		assertTrue(nLeft > 0);
		mouse(MouseEvent.MOUSE_MOVED, nLeft - 1, y, 0, 0);
		// Left of the grid the column is 0xFFFF, sent as FF FF, while the row stays 2.
		assertArrayEquals(mouseRecord(0xFFFF, 2, 0, 0, 1), peer.record());
	}

	void mouse(int nId, int x, int y, int nClicks, int nModifiers)
	{
		Console console = Peer.console();
		console.dispatchEvent(new MouseEvent(console, nId, 0, nModifiers, x, y, nClicks, false, MouseEvent.BUTTON1));
	}

	static byte[] mouseRecord(int nColumn, int nRow, int nButtons, int nShifts, int nFlags)
	{
		// The column is a low-byte-first word in bytes 4 and 5, and the row a single byte at 6.
		return bytes(0, 2, 4, nColumn, 5, nColumn >> 8, 6, nRow, 8, nButtons, 12, nShifts, 16, nFlags);
	}

	@Test
	public void heartbeatFollowsHBTime() throws Exception
	{
		peer = Peer.session(0, "HBTime=1");
		// HBTime=1 is sent during the logon as the heartbeat line "1\r\n".
		assertEquals("1\r\n", peer.strLogon.substring(peer.strLogon.length() - 3));
		long lStart = System.currentTimeMillis();
		Console console = Peer.console();
		console.dispatchEvent(new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		assertArrayEquals(keyRecord(1, 'A', 'a', 0), peer.record());
		// The first heartbeat was read by Peer.session; the next one, type 0x90, must come more
		// than half a second later.
		assertArrayEquals(bytes(1, 0x90), peer.record());		// nothing left from the key
		assertTrue(System.currentTimeMillis() - lStart > 500);
	}

	@Test
	public void consoleTitleBecomesTheWindowTitle() throws Exception
	{
		peer = Peer.session(0);
		Frame frame = (Frame)GSJC.thisInstance.getParent();
		// The caption is the domain and the user joined by a backslash, and setCaption also puts
		// it on the frame.
		assertEquals("D\\bob", frame.getTitle());
		peer.send(170);
		// CONSOLE_TITLE is followed by 257 bytes: the text padded with zeros.
		peer.sendText("Remote title", 257);
		Peer.waitFor(() -> frame.getTitle().equals("Remote title"));
	}

	@Test
	public void printJobsSpoolAndPrintThroughPrintCommand() throws Exception
	{
		File printed = File.createTempFile("printed", ".txt");
		printed.delete();
		String strUserDir = System.getProperty("user.dir");
		// The test expects ??? in printCommand to be replaced by the spool file's path, so the
		// copy has to cope with a space in that path.
		System.setProperty("user.dir", Files.createTempDirectory("print jobs").toString());	// the spool's folder has a space
		peer = Peer.session(0, "printCommand=cp ??? " + printed);
		// PRINT_BEGIN with four zero bytes, then PRINT_DATA with a 4-byte length of 7.
		peer.send(165, 0, 0, 0, 0, 167, 7, 0, 0, 0);
		peer.sendText("dropped", 7);
		// The cancel drops "dropped", so only the 5 committed bytes reach the printed file.
		peer.send(168);											// PRINT_CANCEL
		peer.send(165, 0, 0, 0, 0, 167, 5, 0, 0, 0);
		peer.sendText("kept\n", 5);
		peer.send(166);											// PRINT_COMMIT
		// Polls until the copy has written all 5 bytes after the commit.
		Peer.waitFor(() -> printed.length() == 5);
		assertEquals("kept\n", new String(Files.readAllBytes(printed.toPath())));
		printed.delete();
		System.setProperty("user.dir", strUserDir);
	}

	@Test
	public void fileTransfersAreTurnedDown() throws Exception
	{
		peer = Peer.session(0);
		// Data, commit and cancel come without a preceding begin; the client must skip them
		// without answering, since the first notification is the one for 171.
		peer.send(174, 2, 0, 0, 0, 1, 'a', 'b', 172, 173);		// FILE_XFER_DATA, _COMMIT, _CANCEL
		peer.send(171);
		peer.sendText("in.txt", 257);
		assertEquals("File transfer to GS Java Client not implemented.", notification());
		peer.send(176, 175);
		peer.sendText("out.txt", 257);
		// FILE_XFER_GET_CANCEL arrives before the GET_BEGIN it would end, and the next
		// notification still answers the GET_BEGIN.
		assertEquals("File transfer from GS Java Client not implemented.", notification());
	}

	String notification() throws Exception
	{
		assertEquals(0xDE, peer.in.readUnsignedByte());
		// After 0xDE comes a length byte n and then n + 1 bytes: a 6-byte header, the text and a
		// closing zero, so the text is by.length - 7 bytes long.
		byte[] by = new byte[peer.in.readUnsignedByte() + 1];
		peer.in.readFully(by);
		assertArrayEquals(new byte[] { 0, 16, 0, 0, 0, 0 }, java.util.Arrays.copyOf(by, 6));
		assertEquals(0, by[by.length - 1]);
		return new String(by, 6, by.length - 7);
	}

	@Test
	public void encryptedSessionPassesThroughTheNullCrypt() throws Exception
	{
		// Byte 13 set to 1 turns on encryption, and with GS_NullCrypt the records still arrive as
		// plain bytes.
		peer = Peer.session(1);		// the first heartbeat record came through unchanged
		assertEquals("true", GSJC.thisInstance.getParameter("encryptedSession"));
		// BUF_SIZE 2x1, then a plain LINE for row 0 with 4 bytes: "ok" and two attributes 7.
		peer.send(163, 2, 0, 1, 0, 160, 0, 0, 0, 4, 0, 'o', 'k', 7, 7);
		Peer.waitFor(() -> Peer.console().getChar(1, 0) == 'k');
		Console console = Peer.console();
		console.dispatchEvent(new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		assertArrayEquals(keyRecord(1, 'A', 'a', 0), peer.record());
	}
}
