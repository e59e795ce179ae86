/*
 * Runs a text login over a socket, echoing server lines onto a Console and answering each prompt
 * with a GSJC parameter or with what the user types. Key events fill a shared input buffer and
 * cursor position. Enter calls notify to wake Logon, which waits on the same monitor. Logon runs
 * in a fixed order: login prompt, user name, password prompt, password, domain prompt, domain,
 * heartbeat time, then ReadParms for the server's parameter packet. User name, password and domain
 * each pass through GS_Crypt and are sent as ASCII ending in a newline.
 */
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Telnet implements KeyListener {
    String strUser;
    String strPassword;
    String strDomain;
    /**
     * Holds the characters typed since the last reset. keyTyped appends to it, backspace in
     * keyPressed trims it, and Logon reads it after being woken; it is reset before the password
     * and domain prompts.
     */
    StringBuffer strInputBuf = new StringBuffer();
    /**
     * Column on row nLine; each prompt sets it to the prompt length plus one.
     */
    int nInputPos; // the current cursor position
    /**
     * Default 30, replaced by the HBTime parameter when that parses; sent to the server as decimal
     * text followed by CR LF.
     */
    Integer nHBTime = Integer.valueOf(30);
    /**
     * While true, typed characters are echoed as '*'; Enter clears it.
     */
    boolean bPassword = false;

    private InputStream         is;
    private OutputStream        os;
    Console                     term;
    /**
     * Terminal row where server lines and typed input are drawn; each CR received from the server
     * advances it.
     */
    int nLine = 0;
                                 	
	/**
	 * Handles only Enter, backspace and tab; printable characters are stored by keyTyped. The
	 * method is synchronized because notify requires holding the monitor that Logon waits on.
	 */
	public synchronized void keyPressed( KeyEvent e) 
    {
        char c = e.getKeyChar();
        
        if (c == '\r')
            // Throw this away, as we'll use \n, not \r
            return;
        
        if (c == '\t') {
            e.consume();
            return;
        }
        
        if (c == '\n') {
            if (bPassword) {
                bPassword = false;
            }
            // Wakes the wait() in Logon, which then reads strInputBuf as the finished entry.
            notify();
            return;
        }
        
        // Example: buffer "abc" with cursor 10 becomes "ab" with cursor 9, and cell 9 is blanked.
        if (c == '\b') {
            // Process the back_space character.
            int nPos = strInputBuf.length();
            
            // An empty buffer means nothing was typed, so the cursor never moves left into the
            // prompt text.
            if(nPos == 0)
                    return;

            nInputPos--;
            
            strInputBuf.setLength(nPos - 1);
            
            term.putChar(nInputPos, nLine, ' ', 7);
            term.setCursorPos(nInputPos, nLine);
            term.redraw();
			return;
		}
    }

    /**
     * empty body for the key listener interface
     **/
    public void keyReleased(KeyEvent e)
    {
    }


    /**
     * Control characters return early so they are not stored; keyPressed already acted on Enter
     * and backspace.
     */
    public void keyTyped(KeyEvent e)
    {
        char c = e.getKeyChar();

        if (c == '\r')
            // Throw this away, as we'll use \n, not \r
            return;
        
        if (c == '\t') {
            e.consume();
            return;
        }
        
        if (c == '\n' || c == '\b') {
            return;
        }

        // We are still alive -> store the character to our input buffer

        strInputBuf.append(c);

        if (bPassword) {
            term.putChar(nInputPos, nLine, '*', 7);
        } else {
            term.putChar(nInputPos, nLine, c, 7);
        }
        nInputPos++;
        term.setCursorPos(nInputPos, nLine);
        term.redraw();
    }

    /**
     * Returns true only when every send succeeds and ReadParms returns true. The wait() calls need
     * the monitor this synchronized method holds; wait() releases it while blocked, so keyPressed
     * can enter and notify.
     */
    synchronized boolean Logon(Socket s, Console t) throws IOException
    {
		term = t;
        
        //
        // Wire to socket
        //
        is = s.getInputStream();
        os = s.getOutputStream();

        //
        // Enable keyboard
        //
        term.addKeyListener(this);
        // Focus lets the Console deliver key events to this listener.
        term.requestFocus();


        //
        // Optain user/password
        //
        strUser = GSJC.thisInstance.getParameter("user");
        String strHBTime = GSJC.thisInstance.getParameter("HBTime");
        if (strHBTime != null) {
            try {
                // Integer.decode also takes hex ("0x1E", "#1E") and leading-zero octal; on a bad
                // value the message is printed and the default stays.
                nHBTime = Integer.decode(strHBTime);
            } catch (Exception e) {
                System.err.println("\nException occured:");
                e.printStackTrace();
            }
        }

        //
        // Wait for user input ('Login:')
        //
        WaitForLoginPrompt();

        // Without a user parameter, blocks until Enter and takes the buffer as the user name.
        if (strUser == null) {
            // Input the user id and hit enter
            try {
                wait();
            } catch (InterruptedException e) {
                System.err.println("\nException occured:");
                e.printStackTrace();
                term.removeKeyListener(this);
                return false;
            }

            strUser = strInputBuf.toString();
        }
        else {
			// for standalone case, clear the stored parameter
			if (GSJC.thisInstance.bStandAlone) {
				GSJC.thisInstance.putParameter("user", null);
			}
        }

        //
        // Login and store in byMangler
        //
        byte xchgBuf[] = new byte[256];
		int nLen = 0;
		
		// An empty name ends the login; it also keeps the length-minus-one arrays below from
		// getting a negative size.
		if (strUser.length() == 0) {
			term.removeKeyListener(this);
			return false;
		} else nLen = strUser.getBytes().length;
			
        // byMangler is seeded with the logon key and then the user name bytes at
        // LRAENC_LOGONNAME_POS. The password and domain keys are later prepared from byMangler, so
        // those keys depend on the user name.
        System.arraycopy(GS_Crypt.LRAENC_LOGON_KEY, 0, GSJC.thisInstance.byMangler, 0, GS_Crypt.S_LRAENC_LOGON_KEY);
		System.arraycopy(strUser.getBytes(), 0, GSJC.thisInstance.byMangler, GS_Crypt.LRAENC_LOGONNAME_POS, nLen);


		////////////////////////////////////////////////
		GS_Crypt lra;
		try {
			// The cipher object is created reflectively from classGS_Crypt; if that fails the
			// login ends.
			lra = (GS_Crypt)GSJC.thisInstance.classGS_Crypt.newInstance();
		}
		catch(Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			term.removeKeyListener(this);
			return false;
		}
		// prepare key
		lra.gscPrepareKey(GS_Crypt.LRAENC_LOGON_KEY, GS_Crypt.S_LRAENC_LOGON_KEY);

		// mangle logon name
        byte abCrypt[] = new byte[ strUser.getBytes().length - 1];
        // The first name byte is left out of the cipher input, and the ASCII form takes two bytes
        // per input byte. Example: "bob" gives 2 cipher bytes and 4 ASCII bytes.
        byte abCryptResult[] = new byte[ strUser.getBytes().length - 1];
        byte abCryptResultASCII[] = new byte[ (strUser.getBytes().length - 1)  * 2 ];

        System.arraycopy(strUser.getBytes(), 1, abCrypt, 0, strUser.getBytes().length - 1);

        lra.gscMangle(abCrypt, (strUser.getBytes().length - 1 ), true, abCryptResult);

        
		// copy logon name to xchgBuf
		GS_Crypt.gscBinToASCII(abCryptResult, (strUser.getBytes().length - 1), abCryptResultASCII);

		// Note: the first byte is sent in clear with its high bit set
		xchgBuf[0] = strUser.getBytes()[0];

		// Sets the high bit on the first name byte.
		xchgBuf[0] = (byte) (xchgBuf[0] | 0x80);

        System.arraycopy(abCryptResultASCII, 0, xchgBuf, 1, (strUser.getBytes().length - 1) * 2);

		int nLength = strUser.getBytes().length;
		// Example "bob": n=3, so byte 0 is 'b'|0x80, bytes 1..4 are ASCII, byte 5 is '\n' and byte
		// 6 is '\0'. The write length is 2n=6, which sends bytes 0..5: up to and including the
		// newline but not the terminator.
		xchgBuf[1 + (nLength - 1) * 2] = (byte)'\n';            // End of line character
		xchgBuf[1 + (nLength - 1) * 2 + 1] = (byte)'\0';        // End of string marker

        try {
			os.write(xchgBuf, 0, strUser.getBytes().length * 2);
        }
        catch(Exception e) {
            System.err.println("\nException occured:");
            e.printStackTrace();
            term.removeKeyListener(this);
            return false;
        }

		////////////////////////////////////////////////

        //
        // Wait for user input ('Password:')
        //
        WaitForPrompt();


        // Clears the user name so that the password starts from an empty buffer.
        strInputBuf = new StringBuffer("");
        strPassword = GSJC.thisInstance.getParameter("password");

        if (strPassword == null) {
            // Input the password and hit enter
            bPassword = true;
            try {
                wait();
            } catch (InterruptedException e) {
                System.err.println("\nException occured:");
                e.printStackTrace();
                term.removeKeyListener(this);
                return false;
            }

            strPassword = strInputBuf.toString();
        } 
        else {
			// for standalone case, clear the stored parameter
			if (GSJC.thisInstance.bStandAlone) {
				GSJC.thisInstance.putParameter("password", null);
			}
        }


		////////////////////////////////////////////////
		// prepare key
		lra.gscPrepareKey(GSJC.thisInstance.byMangler, GS_Crypt.S_LRAENC_LOGON_KEY);

		// mangle password

		byte xchgBuf1[] = new byte[256];

        byte abCrypt1[] = new byte[ strPassword.getBytes().length];
        byte abCryptResult1[] = new byte[256];

        System.arraycopy(strPassword.getBytes(), 0, abCrypt1, 0, strPassword.getBytes().length);

        lra.gscMangle(abCrypt1, (strPassword.getBytes().length ), true, abCryptResult1);

        
		// copy password to xchgBuf

		GS_Crypt.gscBinToASCII(abCryptResult1, (strPassword.getBytes().length), xchgBuf1);

        int nLength1 = strPassword.getBytes().length;
		// Example: a 4-byte password fills ASCII bytes 0..7 and puts '\n' at 8; the write of
		// 2*4+1=9 bytes ends with that newline.
		xchgBuf1[nLength1 * 2] = '\n';   // EOL character
		xchgBuf1[nLength1 * 2 + 1] = '\0';
        try {
			os.write(xchgBuf1, 0, strPassword.getBytes().length * 2 + 1);
        }
        catch(Exception e) {
            System.err.println("\nException occured:");
            e.printStackTrace();
            term.removeKeyListener(this);
			return false;
        }

		////////////////////////////////////////////////
        //
        // Wait for user input ('Domain|?')
        //
        WaitForPrompt();

        //
        // Input the domain and hit enter
        strInputBuf = new StringBuffer("");

        strDomain = GSJC.thisInstance.getParameter("domain");

        if (strDomain == null) {
            // Input the domain and hit enter
            try {
                wait();
            } catch (InterruptedException e) {
                System.err.println("\nException occured:");
                e.printStackTrace();
                term.removeKeyListener(this);
                return false;
            }

            strDomain = strInputBuf.toString();
        } 
        else {
			// for standalone case, clear the stored parameter
			if (GSJC.thisInstance.bStandAlone) {
				GSJC.thisInstance.putParameter("domain", null);
			}
        }


        // Keyboard input is no longer needed after the domain, so later failure paths do not
        // remove the listener.
        term.removeKeyListener(this);

		////////////////////////////////////////////////
		// mangle domain

		// prepare key
		lra.gscPrepareKey(GSJC.thisInstance.byMangler, GS_Crypt.S_LRAENC_LOGON_KEY);

		byte xchgBuf2[] = new byte[256];

        byte abCrypt2[] = new byte[ strDomain.getBytes().length];
        byte abCryptResult2[] = new byte[256];

        System.arraycopy(strDomain.getBytes(), 0, abCrypt2, 0, strDomain.getBytes().length);

        lra.gscMangle(abCrypt2, (strDomain.getBytes().length ), true, abCryptResult2);

        
		// copy domain to xchgBuf

		GS_Crypt.gscBinToASCII(abCryptResult2, (strDomain.getBytes().length), xchgBuf2);

        int nLength2 = strDomain.getBytes().length;
		xchgBuf2[nLength2 * 2] = '\n';  // EOL character
		xchgBuf2[nLength2 * 2 + 1] = '\0';

        try {
			os.write(xchgBuf2, 0, strDomain.getBytes().length * 2 + 1);
        }
        catch(Exception e) {
            System.err.println("\nException occured:");
            e.printStackTrace();
			return false;
        }

		////////////////////////////////////////////////
        // send the heartbeat time
		////////////////////////////////////////////////

		byte xchgBuf3[] = new byte[256];
        // Example: 30 becomes '3','0','\r','\n', leaving i=4 as the write length.
        byte abTemp[] = nHBTime.toString().getBytes();

		int i;

		for (i = 0; i < nHBTime.toString().length(); i++) {
			xchgBuf3[i] = abTemp[i];
        }
		xchgBuf3[i++] = (byte)'\r';
		xchgBuf3[i++] = (byte)'\n';

        try {
			os.write(xchgBuf3, 0, i);
        }
        catch(Exception e) {
            System.err.println("\nException occured:");
            e.printStackTrace();
			return false;
        }

        try {
            // Exceptions from reading the packet are reported and turned into false.
            return ReadParms();
        } catch (Exception e) {
            System.err.println("\nException occured:");
            e.printStackTrace();
            return false;
        }
    }
    
    
    /**
     * Reads one byte at a time, drawing each completed line, until a ':' ends the prompt. It
     * returns false if the stream ends.
     */
    boolean WaitForPrompt() throws IOException
    {
        int nSkipChars = 0;
        byte abBuff[] = new byte[1];
 		StringBuffer strLine = new StringBuffer();

        // Wait for the prompt and echo the received lines.
 		int nBytesRead;
 		
        // Read 1 byte at a time until the prompt character arrives
        while( (nBytesRead = is.read(abBuff)) != 0) 
		{
			if (nBytesRead == -1) {
				System.err.println("Connection closed by the server.");
				return false;
			}

			// See if we are inside a telnet command
			if (nSkipChars > 0) {
				nSkipChars--;
				continue;
			}

			// Check for beginning of telnet command
			if ((abBuff[0] & 0xff) == 0xFF) {
				// 0xFF is the telnet IAC byte; it and the next two bytes (command and option) are
				// dropped.
				nSkipChars = 2;
				continue;
			}
			
			if (abBuff[0] != '\n' && abBuff[0] != '\r') {
				strLine.append((char)abBuff[0]);
			}
			
			// CR flushes the pending text and moves down one row; LF is never stored, so CR LF
			// advances only one row.
			if (abBuff[0] == '\r') {
			    if (strLine.length() > 0) {
			        term.putString(0, nLine, strLine.toString(), 7);
			        term.redraw();
			        strLine = new StringBuffer("");
			    }
			    nLine++;
			}

			if (abBuff[0] == ':') {
                if (strLine.length() > 0) {
                    term.putString(0, nLine, strLine.toString(), 7);
                    
                    // Example: "Password:" is 9 characters, so the cursor goes to column 10,
                    // leaving one blank column before the typed input.
                    nInputPos = strLine.length() + 1;
                    term.setCursorPos(nInputPos, nLine);
                    term.redraw();
                    strLine = new StringBuffer("");
                }
  		        break;

			}
        }
        return true;
    }

    /**
     * Works like WaitForPrompt, but stops only on a ':' that directly follows an 'n', as at the
     * end of "Login:". Other colons in the server's banner text do not stop it.
     */
    boolean WaitForLoginPrompt() throws IOException
    {
        int nSkipChars = 0;
        byte abBuff[] = new byte[1];
        byte abLastBuff[] = new byte[1];
 		StringBuffer strLine = new StringBuffer();

        // Wait for the login prompt and echo the received lines.
 		int nBytesRead;
        abLastBuff[0] = 0;

        // Read 1 byte at a time until "n:" arrives
        while( (nBytesRead = is.read(abBuff)) != 0)
		{
			if (nBytesRead == -1) {
				System.err.println("Connection closed by the server.");
				return false;
			}

			// See if we are inside a telnet command
			if (nSkipChars > 0) {
				nSkipChars--;
				continue;
			}

			// Check for beginning of telnet command
			if ((abBuff[0] & 0xff) == 0xFF) {
				nSkipChars = 2;
				continue;
			}
			
			if (abBuff[0] != '\n' && abBuff[0] != '\r') {
				strLine.append((char)abBuff[0]);
			}
			
			if (abBuff[0] == '\r') {
			    if (strLine.length() > 0) {
			        term.putString(0, nLine, strLine.toString(), 7);
			        term.redraw();
			        strLine = new StringBuffer("");
			    }
			    nLine++;
			}

			if ((abBuff[0] == ':') && abLastBuff[0] == 'n') {
			    if (strLine.length() > 0) {
			        term.putString(0, nLine, strLine.toString(), 7);
			        
			        nInputPos = strLine.length() + 1;
			        term.setCursorPos(nInputPos, nLine);
			        term.redraw();
			        strLine = new StringBuffer("");
			    }
			    break;
			}

			// Skipped telnet command bytes never reach this line, so they cannot stand between 'n'
			// and ':'.
			abLastBuff[0] = abBuff[0];
        }
        return true;
    }

    /**
     * Counts the incoming bytes. Bytes 1 to 4 (counting from 0) form a little-endian total packet
     * length, and reading stops once that many bytes have been consumed. Example: 0x20, 0x01, 0, 0
     * gives 32+256=288.
     */
    boolean ReadParms() throws IOException
    {
        int nPacket = 0;
		int nLength = 0;
        byte abBuff[] = new byte[1];

        // Read the parameter packet from the server
 		int nBytesRead;
 		
        while((nBytesRead = is.read(abBuff)) != 0) 
		{
			if (nBytesRead == -1) {
				System.err.println("Connection closed by the server.");
				return false;
			}

			if (nPacket == 1) {
				nLength = abBuff[0] & 0xFF;
            }
			if (nPacket == 2) {
				nLength += (abBuff[0] & 0xFF) * 256;
            }
			if (nPacket == 3) {
				nLength += (abBuff[0] & 0xFF) * 65536;
            }
			if (nPacket == 4) {
				nLength += (abBuff[0] & 0xFF) * 16777216;
            }

			nPacket++;

			// Requiring more than four bytes first means the loop cannot stop on a partly
			// assembled length.
			if (nPacket > 4 && nPacket == nLength) {
				break;
            }

			// After the increment, nPacket is 14 while the 14th byte (index 13) is current; its
			// being nonzero marks the session as encrypted. A packet length of 14 or less stops
			// the loop before this byte is checked.
			if (nPacket == 14) {
				Boolean bEncrypted = Boolean.valueOf(abBuff[0] != 0);
				GSJC.thisInstance.putParameter("encryptedSession", bEncrypted.toString());
				System.out.println("Encrypted session set to <" + bEncrypted.toString() + "> by the host.");
            }
        }
        return true;
    }

    public String getUser() {
        return strUser;
    }

    public String getDomain() {
        // Call only after Logon has set strDomain. An empty domain is reported as ".".
        return (strDomain.length() == 0) ? "." : strDomain;
    }
}
