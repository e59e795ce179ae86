/*
 * Runs as a thread that reads one-byte message ids from the server socket, reads each message's
 * little-endian fields with the Receive helpers, and applies it to the Console or to local side
 * effects. Screen lines may be unmangled by a GS_Crypt instance keyed once before the loop and may
 * be run-length compressed; cursor, size, bell and title messages update the terminal directly.
 * Print messages spool to spool.txt in the working directory and hand it to GS_Print on commit,
 * while file-transfer requests are refused with a notification written back on the socket.
 * BUF_SIZE must arrive before any LINE, since it sets nBufferX and sizes byDecompressedLine, and
 * PRINT_BEGIN must precede PRINT_DATA and PRINT_COMMIT, which use bosFilePrint.
 */
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Reader extends java.lang.Thread implements java.lang.Runnable
{
	private BufferedInputStream input;
	private BufferedOutputStream output;
	Console term;

//screen transfer constants
	private final int SCREENXF_TYPE_LINE		= 160;
	private final int SCREENXF_TYPE_CURSOR_INFO	= 161;
	private final int SCREENXF_TYPE_CURSOR_POS	= 162;
	private final int SCREENXF_TYPE_BUF_SIZE	= 163;
	private final int SCREENXF_TYPE_BUF_END		= 164;
	private final int SCREENXF_TYPE_PRINT_BEGIN	= 165;
	private final int SCREENXF_TYPE_PRINT_COMMIT= 166;
	private final int SCREENXF_TYPE_PRINT_DATA	= 167;
	private final int SCREENXF_TYPE_PRINT_CANCEL= 168;
	private final int SCREENXF_TYPE_BELL		= 169;
	private final int SCREENXF_TYPE_CONSOLE_TITLE	= 170;
	private final int SCREENXF_TYPE_FILE_XFER_BEGIN		= 171;
	private final int SCREENXF_TYPE_FILE_XFER_COMMIT	= 172;
	private final int SCREENXF_TYPE_FILE_XFER_CANCEL	= 173;
	private final int SCREENXF_TYPE_FILE_XFER_DATA		= 174;
	private final int SCREENXF_TYPE_FILE_XFER_GET_BEGIN	= 175;
	private final int SCREENXF_TYPE_FILE_XFER_GET_CANCEL= 176;

	/**
	 * Doubles as the escape byte in compressed line data and as the id byte of the notification
	 * sent back for refused file transfers.
	 */
	private final byte SCREENXF_MSGID_FILE_XFER_NOTIFICATION	= -34;

	private final int S_SCREENXF_MAX_CONSOLE_TITLE_BUF	= 256;
	private final int S_SCREENXF_MAX_FILE_NAME			= 256;

	private boolean bCompression;
	private int nCurrentRow;
	private int nBytesNeeded;
	/**
	 * Columns and rows of the screen buffer, kept from the last BUF_SIZE message for decoding
	 * later LINE messages.
	 */
	private int nBufferX = 0;
	private int nBufferY = 0;
	/**
	 * Holds nBufferX characters followed by nBufferX attribute bytes for one decompressed row.
	 */
	private byte[] byDecompressedLine = null;
	private int nPrinterIdx;
	/**
	 * Open only between PRINT_BEGIN and PRINT_COMMIT or PRINT_CANCEL.
	 */
	private BufferedOutputStream bosFilePrint;
	private String strPrintFileName;
    private boolean bEncryptedSession;

//=============================================================================
// Reader()
//=============================================================================
	Reader(Socket sock, Console terminal) throws java.io.IOException
	{
		term = terminal;
		input = new BufferedInputStream(sock.getInputStream());
		output = new BufferedOutputStream(sock.getOutputStream());
	}


//=============================================================================
// void run()
//=============================================================================
	public void run()
	{
		boolean bQuit = false;
		int length = 0;
		byte msg_buffer[] = new byte[1];
		int msgid;

		GS_Crypt gscCrypt = null;
		try
		{
		    // Boolean.valueOf yields false for a missing parameter or any text other than "true",
		    // so the session is treated as unencrypted.
		    bEncryptedSession = Boolean.valueOf(GSJC.thisInstance.getParameter("encryptedSession")).booleanValue();
			if(bEncryptedSession)
			{
				try
				{
					// A failure to create the cipher ends the thread before any message is read.
					gscCrypt = (GS_Crypt) GSJC.thisInstance.classGS_Crypt.newInstance();
				}
				catch (Exception e)
				{
					System.err.println("\nException occured(1):");
					e.printStackTrace();
					return;
				}
				// The key is prepared once and the same cipher object unmangles every LINE message
				// of the session.
				gscCrypt.gscPrepareKey(GSJC.thisInstance.byMangler,
						GS_Crypt.S_LRAENC_LOGON_KEY);
			}
		}
		catch(Exception e)
		{
			System.err.println("\nException occured(2):");
			e.printStackTrace();
			return;
		}

		try
		{
			for(;bQuit == false;)
			{
				try
				{
					length = input.read(msg_buffer);
				}
				catch(Exception e)
				{
					System.err.println("\nException occured(read):");
					e.printStackTrace();
					sleep(2000);
					return;
				}

				// A read of -1 means the server closed the socket, which ends the loop normally.
				if(length == 0 || length == -1)
				{
					System.err.println("Connection closed by the server.");
					bQuit = true;
					break;
				}

				// Masks the signed byte to 0-255 so it can match the int constants; e.g. byte -96
				// becomes 160, a LINE message.
				msgid = 0x000000FF & msg_buffer[0];

				switch(msgid)
				{
				case SCREENXF_TYPE_CURSOR_INFO:
					int cursorSize = ReceiveDWORD();
					boolean cursorVisible = (ReceiveDWORD() != 0);
					term.setCursorVisible(cursorVisible);
		    		// Keeps a non-negative size within 0-100; e.g. 150 becomes 49.
		    		term.setCursorSize(cursorSize%101);
					term.redraw();
					break;

				case SCREENXF_TYPE_CURSOR_POS:
					int cursorX = ReceiveShort();
					int cursorY = ReceiveShort();
					term.setCursorPos(cursorX, cursorY);
					term.redraw();
					break;

				case SCREENXF_TYPE_BUF_SIZE:
					nBufferX = ReceiveShort();
					nBufferY = ReceiveShort();
					term.setWindowSize(nBufferX, nBufferY);
					byDecompressedLine = new byte[nBufferX*2];
					term.redraw();
					break;

				// The header is a compression flag byte, the row index and the payload length,
				// followed by that many payload bytes.
				case SCREENXF_TYPE_LINE:
					bCompression = (ReceiveByte() != 0);
					nCurrentRow = ReceiveShort();
					nBytesNeeded = ReceiveShort();

					byte[] byRecBuffer = new byte[nBytesNeeded];
					if(bEncryptedSession)
					{
						// The encrypted payload is read in full first, then unmangled into
						// byRecBuffer so decoding below sees plain bytes.
						byte[] byTmpBuffer = new byte[nBytesNeeded];
						ReceiveNBytes(byTmpBuffer, nBytesNeeded);
						gscCrypt.gscUnmangle(byTmpBuffer, nBytesNeeded, false, byRecBuffer);
					}
					else
						ReceiveNBytes(byRecBuffer, nBytesNeeded);

					if(bCompression)
					{
						int nRLECounter, nCounter = 0;
						int i, j;

						for(i=0; i<nBytesNeeded; i++)
						{
							// Bytes other than the escape are copied as they are.
							if(byRecBuffer[i] != SCREENXF_MSGID_FILE_XFER_NOTIFICATION)
							{
								byDecompressedLine[nCounter++] = byRecBuffer[i];
								continue;
							}

							// A doubled escape stands for one literal escape byte; otherwise the
							// next two bytes are a little-endian repeat count followed by the
							// value byte.
							if(byRecBuffer[++i] == SCREENXF_MSGID_FILE_XFER_NOTIFICATION)
								byDecompressedLine[nCounter++] = byRecBuffer[i];
							else
							{
								nRLECounter = 0x00FF & byRecBuffer[i];
								nRLECounter += 256*(0x00FF & byRecBuffer[i+1]);
								// E.g. escape, 5, 0, 'x': count 5+256*0 = 5, i moves to 'x', which
								// is written five times, and the loop's i++ steps past it.
								i += 2;

								for(j=0; j<nRLECounter; j++)
								{
									byDecompressedLine[nCounter++] = byRecBuffer[i];
								}
							}
						}

						// Character i comes from the first half and its attribute from i+nBufferX,
						// so the decoded row must hold 2*nBufferX bytes.
						for(i=0; i<nBufferX; i++)
						{
							term.putChar(i,nCurrentRow,
										(char)(0xFF & byDecompressedLine[i]),
										byDecompressedLine[i+nBufferX]);
						}
					}
					else
					{
						// Uncompressed payloads use the same layout directly: nBufferX characters
						// followed by nBufferX attributes.
						for(int j=0; j <nBufferX; j++)
							term.putChar(j, nCurrentRow,
										(char)(0xFF & byRecBuffer[j]),byRecBuffer[j+nBufferX]);
					}
					term.redraw();
					break;

				case SCREENXF_TYPE_BELL:
					Toolkit.getDefaultToolkit().beep();
					break;
				case SCREENXF_TYPE_PRINT_BEGIN:
				{
					// The printer index is stored but this code prints to the default route in
					// GS_Print.
					nPrinterIdx = ReceiveDWORD();
					String userDir = System.getProperty("user.dir");
					File spoolFile = new File(userDir, "spool.txt");
					strPrintFileName = spoolFile.getPath();
					System.out.println("Spool file is " + strPrintFileName);
					// Opening with FileOutputStream truncates any spool.txt left by an earlier
					// job.
					bosFilePrint = new BufferedOutputStream(new FileOutputStream(spoolFile));
					break;
				}
				case SCREENXF_TYPE_PRINT_COMMIT:
				{
					// Closing flushes the buffered data before GS_Print reads the file by path.
					bosFilePrint.close();
					GS_Print.print(strPrintFileName);
					break;
				}
				case SCREENXF_TYPE_PRINT_CANCEL:
				{
					if(bosFilePrint != null)
						bosFilePrint.close();
					bosFilePrint = null;
					break;
				}
				case SCREENXF_TYPE_PRINT_DATA:
				{
					// Each chunk is a 32-bit length then that many bytes, appended to the spool
					// file.
					int nDataLength = ReceiveDWORD();
					byte[] buf = new byte[nDataLength];
					ReceiveNBytes(buf, nDataLength);
					bosFilePrint.write(buf, 0, nDataLength);
					break;
				}
				case SCREENXF_TYPE_CONSOLE_TITLE:
				{
					byte[] byTitle = new byte[S_SCREENXF_MAX_CONSOLE_TITLE_BUF + 1];
					// The title always occupies 257 bytes on the wire, so all are read to keep the
					// stream aligned.
					ReceiveNBytes(byTitle, S_SCREENXF_MAX_CONSOLE_TITLE_BUF + 1);
					int nStringLength;
					// The title ends at the first zero byte or after 256 bytes and is decoded with
					// the platform default charset.
					for(nStringLength=0; (nStringLength<S_SCREENXF_MAX_CONSOLE_TITLE_BUF) &&
										(byTitle[nStringLength]!=0); nStringLength++);

					GSJC.setCaption(new String(byTitle, 0, nStringLength));
					break;
				}
				case SCREENXF_TYPE_FILE_XFER_BEGIN:
				{
					// The fixed 257-byte file name is consumed and discarded.
					ReceiveNBytes(new byte[S_SCREENXF_MAX_FILE_NAME+1], S_SCREENXF_MAX_FILE_NAME+1);
					byte[] message = "File transfer to GS Java Client not implemented.".getBytes();
					// Layout: id byte, length byte, 0, 16, four zero bytes, the message and a
					// trailing zero; this 48-byte message gives a 57-byte buffer with obuf[1] =
					// 54.
					byte[] obuf = new byte[4*2+message.length+1];
					obuf[0] = SCREENXF_MSGID_FILE_XFER_NOTIFICATION;
					obuf[1] = (byte)(obuf.length-3);
					obuf[2] = 0;
					obuf[3] = 16;

					obuf[4] = 0;
					obuf[5] = 0;
					obuf[6] = 0;
					obuf[7] = 0;

					System.arraycopy(message, 0, obuf, 8, message.length);
					obuf[obuf.length-1] = 0;
					// Flushing sends the refusal at once, since the buffered stream would
					// otherwise hold it.
					output.write(obuf);
					output.flush();
					break;
				}
				case SCREENXF_TYPE_FILE_XFER_COMMIT:
				{
					break;
				}
				case SCREENXF_TYPE_FILE_XFER_CANCEL:
				{
					break;
				}
				case SCREENXF_TYPE_FILE_XFER_DATA:
				{
					int nBufferLength = ReceiveDWORD();
					// The flag and data are read only to skip them, so the next byte read is again
					// a message id.
					byte bLast = ReceiveByte();
					byte[] buf = new byte[nBufferLength];
					ReceiveNBytes(buf, nBufferLength);
					break;
				}
				case SCREENXF_TYPE_FILE_XFER_GET_BEGIN:
				{
					ReceiveNBytes(new byte[S_SCREENXF_MAX_FILE_NAME+1], S_SCREENXF_MAX_FILE_NAME+1);
					byte[] message = "File transfer from GS Java Client not implemented.".getBytes();
					// Same layout as the upload refusal; this 50-byte message gives 59 bytes and
					// obuf[1] = 56.
					byte[] obuf = new byte[4*2+message.length+1];
					obuf[0] = SCREENXF_MSGID_FILE_XFER_NOTIFICATION;
					obuf[1] = (byte)(obuf.length-3);
					obuf[2] = 0;
					obuf[3] = 16;

					obuf[4] = 0;
					obuf[5] = 0;
					obuf[6] = 0;
					obuf[7] = 0;

					System.arraycopy(message, 0, obuf, 8, message.length);
					obuf[obuf.length-1] = 0;
					output.write(obuf);
					output.flush();
					break;
				}
				case SCREENXF_TYPE_FILE_XFER_GET_CANCEL:
				{
					break;
				}
				default:
				{
					// Any other id is assumed to carry a 32-bit length and payload, which are
					// skipped to stay in step with the stream.
					int nBufferLength = ReceiveDWORD();
					byte[] buf = new byte[nBufferLength];
					ReceiveNBytes(buf, nBufferLength);
					break;
				}
				}
			}
		}
		catch(Exception e)
		{
			System.err.println("\nException occured(3):");
			e.printStackTrace();
		}
	}

	int ReceiveShort() throws IOException
	{
		byte[] byTmp = new byte[2];

		ReceiveNBytes(byTmp, 2);
		// Unsigned little-endian 16-bit value in 0-65535; e.g. bytes 52, 18 give 52+256*18 = 4660.
		return (0x00FF & byTmp[0]) + 256 * (0x00FF & byTmp[1]);
	}

	int ReceiveDWORD() throws IOException // 32 bit length => Int for java
	{
		byte[] byTmp = new byte[4];

		ReceiveNBytes(byTmp, 4);
		// Little-endian in int arithmetic, so a top byte of 128 or more wraps negative; e.g. 0, 0,
		// 0, 128 gives -2147483648.
		return (0x00FF & byTmp[0]) + (256 * (0x00FF & byTmp[1])) +
				(65536 * (0x00FF & byTmp[2])) + (16777216 * (0x00FF & byTmp[3]));
	}

	byte ReceiveByte() throws IOException
	{
		byte []byTmp = new byte[1];

		// A single read; at end of stream the array is unchanged and 0 is returned.
		input.read(byTmp);
		return(byTmp[0]);
	}

	void ReceiveNBytes(byte[] byDest, int nByteCount) throws IOException
	{
		// Expect the full buffer and keep reading until it has arrived

		int nSoFar = 0;
		int nNeeded = nByteCount;

		while(nSoFar < nByteCount)
		{
			int nCount;

			// Each read lands at offset nSoFar and asks only for the remaining bytes, so partial
			// reads fill the buffer contiguously.
			nCount = input.read(byDest, nSoFar, nNeeded);
			nSoFar += nCount;
			nNeeded -= nCount;
		}
	}
}
