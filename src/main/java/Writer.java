import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Writer extends Thread implements KeyListener, MouseListener, MouseMotionListener, Runnable
{
  private BufferedOutputStream os;
  private Console              term;

  // constants from LRA-protocol document
  private final int S_INPUT_RECORD = 20; // bytes for struct INPUT_RECORD in
                                         // LRA-Server

  private final byte KEY_EVENT             = 0x01;
  private final byte MOUSE_EVENT           = 0x02;
  private final byte LRA_HB_EVENT_LB       = 0x00;
  private final byte LRA_HB_EVENT_HB       = (byte) 0x90; // hb=90

  private final byte LEFT_ALT_PRESSED      = 0x02;
  private final byte LEFT_CTRL_PRESSED     = 0x08;
  private final byte SHIFT_PRESSED         = 0x10;

  private final byte MOUSE_MOVED           = 0x01;
  private final byte DOUBLE_CLICK          = 0x02;

  private final int  BOOL_KEY_DOWN_POS     = 0x04; // as boolean
  private final int  WORD_REPEAT_COUNT_POS = 0x08;
  private final int  WORD_VIRTUAL_KEY_CODE_POS = 0x0A;
  private final int  CHAR_ASCII_CHAR_POS   = 0x0E;
  private final int  DWORD_CONTROL_KEY_STATE = 0x10;

  private final byte SCREENXF_MSGID_INPUT = (byte) 221; // hex 'DD'

  private final byte[] byInputRecord    = new byte[S_INPUT_RECORD];
  private final byte[] byInputRecordEnc = new byte[S_INPUT_RECORD];
  private final byte[] byHeartbeatRecord = new byte[S_INPUT_RECORD]; // the heartbeat thread's own record
  private final int MAX_VK=0xFF;
  private final byte[] byWinVK = new byte[MAX_VK+1];
  private final byte[] byHeader         = new byte[3 + S_INPUT_RECORD];
  
  private boolean bEncryptedSession;
  private GS_Crypt gsc;

  /**
   * Both the heartbeat thread and the AWT listener callbacks call this, so it is synchronized to
   * keep one 23-byte write (3 header bytes plus the 20-byte record) from interleaving with another
   * or sharing the scratch buffers byHeader and byInputRecordEnc. With an encrypted session the
   * record is mangled into byInputRecordEnc first; otherwise it is copied as is. Only bytes 3..22
   * of byHeader change here.
   */
  private synchronized void sendRecord(byte[] byInpRecord) throws Exception
  {
    if (bEncryptedSession) {
     gsc.gscMangle( byInpRecord, S_INPUT_RECORD, false, byInputRecordEnc);
     System.arraycopy(byInputRecordEnc, 0, byHeader, 3, S_INPUT_RECORD);
    }
    else System.arraycopy(byInpRecord, 0, byHeader, 3, S_INPUT_RECORD);
    
    os.write(byHeader);
  }

  Writer(Socket sock, Console con) throws IOException
  {
    term = con;
    os = new BufferedOutputStream(sock.getOutputStream());
    // A zero entry means the Java key code is sent unchanged; any non-zero entry replaces codes
    // 0..255.
    for (int j = 0; j<=MAX_VK; j++) byWinVK[j] = 0;
    byWinVK[KeyEvent.VK_DELETE] = 0x2e; // DEL   -> WIN_VK_DELETE  (dec 46)
    byWinVK[KeyEvent.VK_ENTER] = 0x0d; // RETURN-> WIN_VK_RETURN  (dec 13)
    byWinVK[KeyEvent.VK_INSERT] = 0x2d; // INSERT

    // layout-dependend VKs
    byWinVK[';'] = (byte) 0xBA; byWinVK[','] = (byte) 0xBC; byWinVK['.'] = (byte) 0xBE;
    byWinVK['-'] = (byte) 0xBD; byWinVK['='] = (byte) 0xBB;
    byWinVK['\\']= (byte) 0xDC; byWinVK['['] = (byte) 0xDB; byWinVK[']'] = (byte) 0xDD;
    byWinVK['/'] = (byte) 0xBF;
    
    // The header bytes are set once here and never touched by sendRecord.
    byHeader[0] = SCREENXF_MSGID_INPUT; // hex 'dd'
    byHeader[1] = S_INPUT_RECORD; // = 0x14 = 20
    byHeader[2] = 0;
  }

  public void run()
  {

    boolean bDone = false;
    // The value is parsed with Integer.decode, so hex like "0x1E" is also accepted. If parsing
    // fails, the 30-second default stays.
    String sHBTime = GSJC.thisInstance.getParameter ("HBTime");
    Integer iHBTime = Integer.valueOf(30); // Default Heartbeat time 30s

    if (sHBTime != null)
    {
      try 
      {
        iHBTime = Integer.decode (sHBTime);
      }
      catch (Exception ex)
      {
        System.err.println("\nException occured:");
        ex.printStackTrace();
      }
    }
    
    bEncryptedSession = Boolean.valueOf(GSJC.thisInstance.getParameter ("encryptedSession")).booleanValue();
    if (bEncryptedSession) {
      try { gsc = (GS_Crypt) GSJC.thisInstance.classGS_Crypt.newInstance(); }
      catch (Exception ex) {
        System.err.println("\nException occured:");
        ex.printStackTrace();
        // Listeners are attached only after the cipher is ready. When setup fails, no input event
        // is ever sent.
        return; // the Writer thread
      }
      gsc.gscPrepareKey (GS_Crypt.LRAENC_LOGON_KEY, GS_Crypt.S_LRAENC_LOGON_KEY);
    }
    
    term.addKeyListener(this);
    term.addMouseListener(this);
    term.addMouseMotionListener(this);

    // The heartbeat record carries type byte 0 and 0x90 in byte 1; nothing else writes to it.
    byHeartbeatRecord[0] = LRA_HB_EVENT_LB; // struct hb
    byHeartbeatRecord[1] = LRA_HB_EVENT_HB; // hb=90

    try
    {
      // This loop ends only by exception, such as a failed write or an interrupt. The listeners
      // are then removed in finally, so no further input is sent on the broken stream.
      while (!bDone)
      {

        sendRecord( byHeartbeatRecord);
        // The stream is buffered, so each record needs an explicit flush to reach the server.
        os.flush();

        // The interval is in seconds; 30 becomes 30000 ms.
        sleep(iHBTime.intValue() * 1000);
      }
    }
    catch (Exception ex)
    {
      System.err.println("\nException occured:");
      ex.printStackTrace();
    }
    finally
    {
      term.removeMouseListener(this);
      term.removeMouseMotionListener(this);
      term.removeKeyListener(this);
    }

  }

  public int getMouseCol(MouseEvent evt)
  {

    int iColumn;
    int iBoxStart = 0;
    int iX = evt.getX();

    // get the number of current screen columns
    int iCurrentCols = term.getDisplaySize().width;

    // read the parameter for centered/top-left positioning 
    Rectangle rRectangle = term.getBounds();

    // Centred layout: the text box starts half the spare width in. For example, a width of 800 and
    // 640 for the display gives 80. With 8-pixel characters, x=100 maps to column (100-80)/8 = 2.
    if (!GSJC.thisInstance.bTopLeftLocation) iBoxStart = (rRectangle.width - iCurrentCols) / 2;

    iColumn = (iX - iBoxStart) / term.getCharSize().width;
    // Integer division truncates toward zero, so x=75 would give (75-80)/8 = 0. The decrement
    // turns that into -1, placing the point left of the box.
    if (iX < iBoxStart) iColumn--;

    // The result is kept to 16 bits, so -1 is sent as 0xFFFF. Callers split it into a low byte and
    // then a high byte.
    return (iColumn & 0xFFFF);
  }

  public int getMouseRow(MouseEvent evt)
  {

    int iRow;
    int iBoxStart = 0;
    int iY = evt.getY();

    // get the number of current screen rows
    int iCurrentRows = term.getDisplaySize().height;

    // read the parameter for centered/top-left positioning
    Rectangle rRectangle = term.getBounds();

    if (!GSJC.thisInstance.bTopLeftLocation) iBoxStart = (rRectangle.height - iCurrentRows) / 2;

    // offset of the MS-DOS frame
    if (GSJC.thisInstance.bMSDOSFrame) iBoxStart = iBoxStart + 9;

    iRow = (iY - iBoxStart) / term.getCharSize().height;
    if (iY < iBoxStart) iRow--;

    return (iRow & 0xFFFF);
  }

  public byte getShifts(InputEvent evt)
  {

    // set shift ids for mouse (and keyboard)
    byte byShifts = 0x00;
    // The flags combine bitwise, so Ctrl+Shift gives 0x18 and Alt+Ctrl+Shift gives 0x1A.
    if (evt.isAltDown()) byShifts = (byte) (byShifts | LEFT_ALT_PRESSED);
    if (evt.isShiftDown()) byShifts = (byte) (byShifts | SHIFT_PRESSED);
    if (evt.isControlDown()) byShifts = (byte) (byShifts | LEFT_CTRL_PRESSED);

    return byShifts;
  }

  // MouseListener
  public void mouseClicked(MouseEvent evt)
  {
    
    // Single clicks already go out through mousePressed/mouseReleased. This only sends the
    // double-click.
    if (evt.getClickCount() < 2) return;

    // get the values for mouse row and column
    int iCol = getMouseCol(evt);
    int iRow = getMouseRow(evt);

    // get shift keys
    byte byShifts = getShifts( evt);
    
    // single and double click have to be handled seperately
    // first, fake a double-click
    // second, fake a release (necessary for MSDOS)
    
    // clicks have to be handled as a press-release
    for (int i = 0; i < S_INPUT_RECORD; i++)
    {
      byInputRecord[i] = 0;
    }

    try
    {
      // fill the fields of the input record
      byInputRecord[0] = MOUSE_EVENT;
      byInputRecord[4] = (byte) (iCol & 0xFF);
      byInputRecord[5] = (byte) (iCol / 0x100);
      byInputRecord[6] = (byte) (iRow & 0xFF);
      byInputRecord[7] = (byte) (iRow / 0x100);
      byInputRecord[8] = 1; // left-pressed 
      byInputRecord[12] = byShifts;
      byInputRecord[16] = DOUBLE_CLICK;


      sendRecord( byInputRecord);
  
      // reset the fields of the input record
      for (int i = 0; i < S_INPUT_RECORD; i++)
      {
        byInputRecord[i] = 0;
      }
  
      // fill the fields of the input record
      byInputRecord[0] = MOUSE_EVENT;
      byInputRecord[1] = 0; // no mouse moved action!
      byInputRecord[4] = (byte) (iCol & 0xFF);
      byInputRecord[5] = (byte) (iCol / 0x100);
      byInputRecord[6] = (byte) (iRow & 0xFF);
      byInputRecord[7] = (byte) (iRow / 0x100);
      byInputRecord[12] = byShifts;
      sendRecord( byInputRecord);
      os.flush();
    }
    catch (Exception ex)
    {
      System.err.println("\nException occured:");
      ex.printStackTrace();
    }

  }

  public void mouseEntered(MouseEvent evt)
  {
    // enable keyboard input
    term.requestFocus();
  }

  public void mouseExited(MouseEvent evt)
  {
    // do nothing
  }

  public void mousePressed(MouseEvent evt)
  {

    // A press or release that is part of a double-click is skipped here; mouseClicked sends it
    // instead.
    if (evt.getClickCount() > 1) return;

    // get the values for mouse row and column
    int iCol = getMouseCol(evt);
    int iRow = getMouseRow(evt);

    // get shift keys
    byte byShifts = getShifts( evt);

    // set 1 for left button
    int wButState = 1;

    // send an event
    // clicks can be handled from with a press-release
    for (int i = 0; i < S_INPUT_RECORD; i++)
    {
      byInputRecord[i] = 0;
    }

    try
    {
      // fill the fields of the input record
      byInputRecord[0] = MOUSE_EVENT;
      byInputRecord[4] = (byte) (iCol & 0xFF);
      byInputRecord[5] = (byte) (iCol / 0x100);
      byInputRecord[6] = (byte) (iRow & 0xFF);
      byInputRecord[7] = (byte) (iRow / 0x100);
      byInputRecord[8] = (byte) wButState;
      byInputRecord[12] = byShifts;
      byInputRecord[16] = 0; // not "Drucksatz"
      sendRecord( byInputRecord);
      os.flush();
    }
    catch (Exception ex)
    {
      System.err.println("\nException occured:");
      ex.printStackTrace();
    }
  }

  public void mouseReleased(MouseEvent evt)
  {

    if (evt.getClickCount() > 1) return;

    // get the values for mouse row and column
    int iCol = getMouseCol(evt);
    int iRow = getMouseRow(evt);

    // get shift keys
    byte byShifts = getShifts( evt);

    // clicks can be handled from with a press-release
    for (int i = 0; i < S_INPUT_RECORD; i++)
    {
      byInputRecord[i] = 0;
    }

    try
    {
      // fill the fields of the input record
      byInputRecord[0] = MOUSE_EVENT;
      byInputRecord[4] = (byte) (iCol & 0xFF);
      byInputRecord[5] = (byte) (iCol / 0x100);
      byInputRecord[6] = (byte) (iRow & 0xFF);
      byInputRecord[7] = (byte) (iRow / 0x100);
      byInputRecord[8] = 0; // no button pressed
      byInputRecord[12] = byShifts;
      sendRecord( byInputRecord);

      // reset the fields of the input record
      for (int i = 0; i < S_INPUT_RECORD; i++)
      {
        byInputRecord[i] = 0;
      }

      // fill the fields of the input record
      byInputRecord[0] = MOUSE_EVENT;
      byInputRecord[1] = 0; // no mouse moved action!
      byInputRecord[4] = (byte) (iCol & 0xFF);
      byInputRecord[5] = (byte) (iCol / 0x100);
      byInputRecord[6] = (byte) (iRow & 0xFF);
      byInputRecord[7] = (byte) (iRow / 0x100);
      byInputRecord[12] = byShifts;
      byInputRecord[16] = MOUSE_MOVED; // "Drucksatz"
      sendRecord( byInputRecord);
      os.flush();
    }
    catch (Exception ex)
    {
      System.err.println("\nException occured:");
      ex.printStackTrace();
    }
  }

  // MouseMotionListener
  public void mouseMoved(MouseEvent evt)
  {

    // get the values for mouse row and column
    int iCol = getMouseCol(evt);
    int iRow = getMouseRow(evt);

    // get shift keys
    byte byShifts = getShifts( evt);

    // send an event
    // clicks can be handled from with a press-release
    for (int i = 0; i < S_INPUT_RECORD; i++)
    {
      byInputRecord[i] = 0;
    }

    try
    {
      // fill the fields of the input record
      byInputRecord[0] = MOUSE_EVENT;
      byInputRecord[4] = (byte) (iCol & 0xFF);
      byInputRecord[5] = (byte) (iCol / 0x100);
      byInputRecord[6] = (byte) (iRow & 0xFF);
      byInputRecord[7] = (byte) (iRow / 0x100);
      byInputRecord[8] = 0; // no button pressed
      byInputRecord[12] = byShifts;
      // Button state 0 with the moved flag is a plain move. mouseDragged sends the same record
      // with button state 1.
      byInputRecord[16] = MOUSE_MOVED; // was "moved" event
      sendRecord( byInputRecord);
      os.flush();
    }
    catch (Exception ex)
    {
      System.err.println("\nException occured:");
      ex.printStackTrace();
    }
  }

  public void mouseDragged(MouseEvent evt)
  {

    // get the values for mouse row and column
    int iCol = getMouseCol(evt);
    int iRow = getMouseRow(evt);

    // get shift keys
    byte byShifts = getShifts( evt);

    // set 1 for left button
    int wButState = 1;

    // send an event
    // clicks can be handled from with a press-release
    for (int i = 0; i < S_INPUT_RECORD; i++)
    {
      byInputRecord[i] = 0;
    }

    try
    {
      // fill the fields of the input record
      byInputRecord[0] = MOUSE_EVENT;
      byInputRecord[4] = (byte) (iCol & 0xFF);
      byInputRecord[5] = (byte) (iCol / 0x100);
      byInputRecord[6] = (byte) (iRow & 0xFF);
      byInputRecord[7] = (byte) (iRow / 0x100);
      byInputRecord[8] = (byte) wButState;
      byInputRecord[12] = byShifts;
      byInputRecord[16] = MOUSE_MOVED; // was "moved" event
      sendRecord( byInputRecord);
      os.flush();
    }
    catch (Exception ex)
    {
      System.err.println("\nException occured:");
      ex.printStackTrace();
    }
  }

  // KeyListener
  public void keyPressed(KeyEvent evt)
  {
    
    byte byShifts = getShifts( evt);
    
    int wKeyCode = evt.getKeyCode();
    // Table entries are bytes, so 0xBA reads back as -70. It is still sent correctly: -70 & 0xFF =
    // 0xBA, and -70 / 0x100 = 0 gives the high byte.
    if (wKeyCode <= MAX_VK && byWinVK[wKeyCode] != 0) wKeyCode = byWinVK[wKeyCode];
    
    char cKeyChar = evt.getKeyChar();
    
    // convert '\n' to CR
    if (cKeyChar=='\n') cKeyChar=13;
    // Char 127 and 65535 (KeyEvent.CHAR_UNDEFINED) are both sent as 0. '\n' becomes CR 13 first.
    if (cKeyChar==127)   cKeyChar=00; // this is the sorry DEL char
    if (cKeyChar==KeyEvent.CHAR_UNDEFINED) cKeyChar=00; // this is "no char"

    // send an event
    // fill the fields of the input record
    for (int i = 0; i < S_INPUT_RECORD; i++)
      byInputRecord[i] = 0;

    try
    {
      // Key record layout: 0 event type, 4 key-down flag, 8 repeat count, 10-11 key code, 14 low
      // byte of the char, 16 control state.
      byInputRecord[0] = KEY_EVENT;
      byInputRecord[BOOL_KEY_DOWN_POS + 0] = 1; // KeyDown
      byInputRecord[WORD_REPEAT_COUNT_POS + 0]     = 1; 
      byInputRecord[WORD_VIRTUAL_KEY_CODE_POS + 0] = (byte) (wKeyCode & 0xFF); 
      byInputRecord[WORD_VIRTUAL_KEY_CODE_POS + 1] = (byte) (wKeyCode / 0x100);
      byInputRecord[CHAR_ASCII_CHAR_POS + 0]       = (byte) (cKeyChar);
      byInputRecord[DWORD_CONTROL_KEY_STATE + 0]= byShifts;
      sendRecord( byInputRecord);
      os.flush();
    }
    catch (Exception ex)
    {
      System.err.println("\nException occured:");
      ex.printStackTrace();
    }

    // For Tab, the release is sent right away and the event is consumed, so AWT handles it no
    // further.
    if (cKeyChar=='\t') 
    {
      keyReleased(evt);
      evt.consume();
    }

  }

  public void keyTyped(KeyEvent evt)
  {
    // do nothing
  }

  public void keyReleased(KeyEvent evt)
  {
    
    byte byShifts = getShifts( evt);

    int wKeyCode = evt.getKeyCode();
    if (wKeyCode <= MAX_VK && byWinVK[wKeyCode] != 0) wKeyCode = byWinVK[wKeyCode];
    
    char cKeyChar = evt.getKeyChar();
    
    // convert '\n' to CR
    if (cKeyChar=='\n') cKeyChar=13;
    if (cKeyChar==KeyEvent.CHAR_UNDEFINED) cKeyChar=00; // this is "no char"
    if (cKeyChar==127)   cKeyChar=00; // this is the sorry DEL char

    // send an event
    // fill the fields of the input record
    for (int i = 0; i < S_INPUT_RECORD; i++)
      byInputRecord[i] = 0;
    try
    {
      // This is the same record as keyPressed, with the key-down byte left 0 to mark a release.
      byInputRecord[0] = KEY_EVENT;
      byInputRecord[WORD_REPEAT_COUNT_POS + 0]     = 1; 
      byInputRecord[WORD_VIRTUAL_KEY_CODE_POS + 0] = (byte) (wKeyCode & 0xFF); 
      byInputRecord[WORD_VIRTUAL_KEY_CODE_POS + 1] = (byte) (wKeyCode / 0x100);
      byInputRecord[CHAR_ASCII_CHAR_POS + 0]       = (byte) (cKeyChar);
      byInputRecord[DWORD_CONTROL_KEY_STATE + 0]= byShifts;
      sendRecord( byInputRecord);
      os.flush();
    }
    catch (Exception ex)
    {
      System.err.println("\nException occured:");
      ex.printStackTrace();
    }

  }
}
