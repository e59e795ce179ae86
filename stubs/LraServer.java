// A stand-in for the remote console server, not the server itself: it speaks the server's side of
// shared/protocol.md so that the client can be run by hand, and shows only what it computes from
// what the client sends. Start: java stubs/LraServer.java PORT [encrypted]
// It listens on 127.0.0.1 only and serves one connection after another until it is stopped.
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class LraServer
{
	private static final int LINE = 160, CURSOR_INFO = 161, CURSOR_POS = 162, BUF_SIZE = 163, BUF_END = 164;
	private static final int PRINT_BEGIN = 165, PRINT_COMMIT = 166, PRINT_DATA = 167, PRINT_CANCEL = 168;
	private static final int BELL = 169, CONSOLE_TITLE = 170, FILE_XFER_BEGIN = 171, FILE_XFER_COMMIT = 172;
	private static final int FILE_XFER_DATA = 174, FILE_XFER_GET_BEGIN = 175, FILE_XFER_GET_CANCEL = 176;
	private static final int INPUT = 0xDD, NOTIFICATION = 0xDE;

	private final DataInputStream in;
	private final OutputStream out;
	private int nColumns = 80, nRows = 25;
	private byte[][] byChars, byAttrs;				// the screen
	private byte[][] bySent;						// each row as it was last sent
	private int nRow = 0;							// the prompt's row
	private StringBuilder sbInput = new StringBuilder();
	private String strMouse = "none";
	private int nHeartbeats = 0;
	private boolean bOpen = true;

	public static void main(String[] args) throws IOException
	{
		int nPort = Integer.parseInt(args[0]);
		boolean bEncrypted = args.length > 1 && args[1].equals("encrypted");
		ServerSocket server = new ServerSocket(nPort, 1, InetAddress.getByName("127.0.0.1"));
		System.out.println("Stand-in server listening on 127.0.0.1:" + nPort);

		for (;;)
		{
			try (Socket socket = server.accept())
			{
				new LraServer(socket).serve(bEncrypted);
			}
			catch (IOException e)
			{
				System.out.println("Connection ended: " + e);
			}
		}
	}

	LraServer(Socket socket) throws IOException
	{
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	void serve(boolean bEncrypted) throws IOException
	{
		out.write("Remote console stand-in\r\n".getBytes());
		out.write(new byte[] { (byte)0xFF, (byte)0xFD, 0x01 });
		out.write("Login:".getBytes());
		int nFirst = in.readUnsignedByte() & 0x7F;
		String strUser = (char)nFirst + readHex();
		out.write("\r\nPassword:".getBytes());
		String strPassword = readHex();
		out.write("\r\nDomain:".getBytes());
		String strDomain = readHex();
		String strHBTime = readLine().trim();
		byte[] byPacket = new byte[16];
		byPacket[1] = 16;
		byPacket[13] = (byte)(bEncrypted ? 1 : 0);
		out.write(byPacket);
		System.out.println("User " + strUser + ", domain " + strDomain + ", password of " + strPassword.length()
			+ " characters, heartbeat every " + strHBTime + " s");

		resize(80, 25);
		cursorInfo(25, true);
		writeLine("Logged on as " + strDomain + "\\" + strUser, 0x07);
		showPrompt();

		while (bOpen)
		{
			int nType = in.readUnsignedByte();
			if (nType == INPUT)
			{
				in.readUnsignedShort();
				byte[] byRecord = new byte[20];
				in.readFully(byRecord);
				onRecord(byRecord);
			}
			else if (nType == NOTIFICATION)
			{
				byte[] byNote = new byte[in.readUnsignedByte() + 1];
				in.readFully(byNote);
				int nEnd = 6;
				while (nEnd < byNote.length && byNote[nEnd] != 0)
					nEnd++;
				writeLine(new String(byNote, 6, nEnd - 6), 0x0E);
				showPrompt();
			}
			else
				System.out.println("Unknown message type " + nType);
		}
	}

	private void onRecord(byte[] byRecord) throws IOException
	{
		if (byRecord[0] == 0 && (byRecord[1] & 0xFF) == 0x90)
			nHeartbeats++;
		else if (byRecord[0] == 2)
			strMouse = "column " + word(byRecord, 4) + " row " + word(byRecord, 6) + " buttons " + byRecord[8]
				+ " flags " + byRecord[16];
		else if (byRecord[0] == 1 && byRecord[4] != 0 && byRecord[14] != 0)
		{
			int nChar = byRecord[14] & 0xFF;
			if (nChar == 13)
			{
				String strCommand = sbInput.toString();
				sbInput.setLength(0);
				newLine();
				command(strCommand);
				if (!bOpen)
					return;
			}
			else if (nChar == 8)
			{
				if (sbInput.length() > 0)
					sbInput.setLength(sbInput.length() - 1);
			}
			else if (nChar >= ' ')
				sbInput.append((char)nChar);
		}
		showPrompt();
	}

	private void command(String strLine) throws IOException
	{
		String[] strWords = strLine.trim().split("\\s+", 2);
		String strArg = strWords.length > 1 ? strWords[1] : "";

		switch (strWords[0])
		{
		case "title":
			send(CONSOLE_TITLE);
			out.write(padded(strArg));
			break;
		case "bell":
			send(BELL);
			break;
		case "print":
		case "cancel":
			send(PRINT_BEGIN);
			dword(0);
			byte[] byData = (strArg + "\r\n").getBytes();
			send(PRINT_DATA);
			dword(byData.length);
			out.write(byData);
			send(strWords[0].equals("print") ? PRINT_COMMIT : PRINT_CANCEL);
			break;
		case "send":
			send(FILE_XFER_BEGIN);
			out.write(padded(strArg));
			byte[] byName = strArg.getBytes();
			send(FILE_XFER_DATA);
			dword(byName.length);
			out.write(1);
			out.write(byName);
			send(FILE_XFER_COMMIT);
			break;
		case "receive":
			send(FILE_XFER_GET_BEGIN);
			out.write(padded(strArg));
			send(FILE_XFER_GET_CANCEL);
			break;
		case "box":
			writeLine("\u00C9\u00CD\u00CD\u00CD\u00CD\u00CD\u00CD\u00CD\u00CD\u00CD\u00CD\u00BB", 0x1E);
			writeLine("\u00BA\u00B0\u00B1\u00B2 \u00DB\u00DC\u00DD\u00DE\u00DF \u00BA", 0x4F);
			writeLine("\u00C7\u00C4\u00C4\u00C4\u00C4\u00C2\u00C4\u00C4\u00C4\u00C4\u00C4\u00B6", 0x2E);
			writeLine("\u00BA \u00DA\u00BF \u00B3 \u00C9\u00CD\u00BB \u00BA", 0x70);
			writeLine("\u00BA \u00C0\u00D9 \u00B3 \u00C8\u00CD\u00BC \u00BA", 0x70);
			writeLine("\u00C8\u00CD\u00CD\u00CD\u00CD\u00CF\u00CD\u00CD\u00CD\u00CD\u00CD\u00BC", 0x1B);
			break;
		case "size":
			try
			{
				String[] strSize = strArg.split("\\s+");
				resize(Integer.parseInt(strSize[0]), Integer.parseInt(strSize[1]));
			}
			catch (RuntimeException e)
			{
				writeLine("Usage: size COLUMNS ROWS", 0x07);
			}
			break;
		case "cursor":
			try
			{
				cursorInfo(Integer.parseInt(strArg.split("\\s+")[0]), !strArg.endsWith("hide"));
			}
			catch (RuntimeException e)
			{
				writeLine("Usage: cursor PERCENT [hide]", 0x07);
			}
			break;
		case "exit":
			bOpen = false;
			out.flush();
			return;
		default:
			writeLine("Unknown command: " + strLine, 0x07);
		}
	}

	// The screen

	private void resize(int nNewColumns, int nNewRows) throws IOException
	{
		if (nNewColumns < 1 || nNewRows < 2)
			throw new IllegalArgumentException();
		byte[][] byOldChars = byChars, byOldAttrs = byAttrs;
		byChars = new byte[nNewRows][nNewColumns];
		byAttrs = new byte[nNewRows][nNewColumns];
		bySent = new byte[nNewRows][];
		for (int i = 0; i < nNewRows; i++)
		{
			Arrays.fill(byChars[i], (byte)' ');
			Arrays.fill(byAttrs[i], (byte)0x07);
			if (byOldChars != null && i < byOldChars.length)
			{
				System.arraycopy(byOldChars[i], 0, byChars[i], 0, Math.min(nColumns, nNewColumns));
				System.arraycopy(byOldAttrs[i], 0, byAttrs[i], 0, Math.min(nColumns, nNewColumns));
			}
		}
		nColumns = nNewColumns;
		nRows = nNewRows;
		nRow = Math.min(nRow, nRows - 2);
		send(BUF_SIZE);
		word(nColumns);
		word(nRows);
	}

	private void cursorInfo(int nPercent, boolean bVisible) throws IOException
	{
		send(CURSOR_INFO);
		dword(nPercent);
		dword(bVisible ? 1 : 0);
	}

	private void putLine(int nAtRow, String strText, int nAttr)
	{
		for (int i = 0; i < nColumns; i++)
		{
			byChars[nAtRow][i] = (byte)(i < strText.length() ? strText.charAt(i) : ' ');
			byAttrs[nAtRow][i] = (byte)(i < strText.length() ? nAttr : 0x07);
		}
	}

	private void writeLine(String strText, int nAttr)
	{
		putLine(nRow, strText, nAttr);
		newLine();
	}

	// The last row is the status line; the rows above it scroll
	private void newLine()
	{
		if (++nRow < nRows - 1)
			return;
		nRow = nRows - 2;
		for (int i = 0; i < nRow; i++)
		{
			byChars[i] = byChars[i + 1];
			byAttrs[i] = byAttrs[i + 1];
		}
		byChars[nRow] = new byte[nColumns];
		byAttrs[nRow] = new byte[nColumns];
	}

	// Sends the changed rows, the cursor and the end of the update
	private void showPrompt() throws IOException
	{
		putLine(nRow, "> " + sbInput, 0x07);
		putLine(nRows - 1, "Mouse: " + strMouse + "   Heartbeats: " + nHeartbeats, 0x70);

		for (int i = 0; i < nRows; i++)
		{
			byte[] byLine = new byte[2 * nColumns];
			System.arraycopy(byChars[i], 0, byLine, 0, nColumns);
			System.arraycopy(byAttrs[i], 0, byLine, nColumns, nColumns);
			if (Arrays.equals(byLine, bySent[i]))
				continue;
			bySent[i] = byLine;

			byte[] byCompressed = compress(byLine);
			boolean bCompressed = byCompressed.length < byLine.length;
			byte[] byData = bCompressed ? byCompressed : byLine;
			send(LINE);
			out.write(bCompressed ? 1 : 0);
			word(i);
			word(byData.length);
			out.write(byData);
		}
		send(CURSOR_POS);
		word(Math.min(2 + sbInput.length(), nColumns - 1));
		word(nRow);
		send(BUF_END);
		dword(0);
		out.flush();
	}

	// DE DE stands for one DE byte, DE lo hi b for b repeated lo + 256 x hi times (lo is never DE)
	static byte[] compress(byte[] byLine)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < byLine.length; )
		{
			int nRun = 1;
			while (i + nRun < byLine.length && byLine[i + nRun] == byLine[i])
				nRun++;
			if ((nRun & 0xFF) == NOTIFICATION)
				nRun--;
			if (nRun > 4)
			{
				bos.write(new byte[] { (byte)NOTIFICATION, (byte)nRun, (byte)(nRun >> 8), byLine[i] }, 0, 4);
				i += nRun;
				continue;
			}
			if ((byLine[i] & 0xFF) == NOTIFICATION)
				bos.write(NOTIFICATION);
			bos.write(byLine[i++]);
		}
		return bos.toByteArray();
	}

	// Wire helpers

	private void send(int nType) throws IOException
	{
		out.write(nType);
	}

	private void word(int nValue) throws IOException
	{
		out.write(new byte[] { (byte)nValue, (byte)(nValue >> 8) });
	}

	private void dword(int nValue) throws IOException
	{
		word(nValue);
		word(nValue >> 16);
	}

	private static int word(byte[] by, int nPos)
	{
		return (by[nPos] & 0xFF) | (by[nPos + 1] & 0xFF) << 8;
	}

	private static byte[] padded(String strText)
	{
		byte[] byText = new byte[257];
		byte[] byBytes = strText.getBytes();
		System.arraycopy(byBytes, 0, byText, 0, Math.min(byBytes.length, 256));
		return byText;
	}

	private String readLine() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.readUnsignedByte()) != '\n'; )
			sb.append((char)c);
		return sb.toString();
	}

	// Two hex digits a byte, as GS_Crypt.gscBinToASCII writes them (the session's crypt passes bytes through)
	private String readHex() throws IOException
	{
		String strHex = readLine();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < strHex.length(); i += 2)
			sb.append((char)Integer.parseInt(strHex.substring(i, i + 2), 16));
		return sb.toString();
	}
}
