/*
 * Console is an AWT panel that emulates a text-mode console: a grid of characters, each with an
 * attribute int whose bits pick foreground and background colors. Writers such as putChar,
 * putString, clearScreen and setCursorPos store into the buffers and flag the touched rows in
 * update. update(Graphics) then runs paintAll into an off-screen image and paint copies that image
 * to the screen. newBounds runs from the resize listener and from setup, and recreates the
 * off-screen image. Under RESIZE_SCREEN it changes the grid size through setWindowSize, and under
 * RESIZE_FONT it searches for a font size that fits the fixed grid. When
 * GSJC.thisInstance.bMSDOSFrame is set, paintAll also draws a window frame with a caption and
 * button images.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URL;

//===========================================================================

public class Console extends Panel
{
	private Dimension size;				  // height = #rows x width = #columns
	private Insets insets;				  // Insets for border around console area
	private boolean raised;               // Hilight border 3D effects
	private Image imgMSDOS;				  // MSDOS frame's icon
	private Image imgButtons;			  // MSDOS frame's buttons
	
	private char charArray[][];  		  // Character buffer
	private int charAttributes[][];		  // Attribute buffer
	/**
	 * bufSize is the row count of the buffers and only grows, so after the grid shrinks the
	 * buffers may keep more rows than size.height.
	 */
	private int bufSize, maxBufSize;      // Current and maximum buffers size 
	private Font fontNormal;			  // Current font
	private Font fontCaption;			  // Main caption's font
	private String strCaption = "Command Prompt";
	private FontMetrics fm;				  // Font properties
	/**
	 * Cell metrics come from the current font; every column is as wide as '@', and charDescent
	 * places the text baseline inside a cell.
	 */
	private int charWidth;
	private int charHeight;
	private int charDescent;
	/**
	 * Holds one of the RESIZE_* values; InitializeConsole sets RESIZE_FONT, and any other value
	 * leaves both grid and font unchanged in newBounds.
	 */
	private int resizeStrategy;

    private int cursorX, cursorY;		  // Cursor position
    private int nCursorSize = 10;		  // 10 % of character height
    private boolean bCursorVisible = true;// Cursor visibility

    private SpChars sf = new SpChars();        // Special characters font
    private boolean screenLocked = false;      // Suppresses painting while buffers are resized
    /**
     * The flag for row r is at index r + 1; paintAll clears each row flag as it redraws it and
     * clears index 0 at the end of every pass.
     */
    private boolean update[];		           // NOTE: element 0 flags the whole screen, array should be of size height + 1
	private Image m_imgOffScreenImage = null;  // For double-buffering
	private Graphics m_gOffScreenGraphics;     //  image area

	/**
	 * Bits 0-3 color the text and bits 4-7 the background; e.g. 0x1F gives full-white text on a
	 * half-intensity blue background in paintAll.
	 */
	private static final int FOREGROUND_BLUE 		= 0x0001; // text color contains blue.
	private static final int FOREGROUND_GREEN		= 0x0002; // text color contains green.
	private static final int FOREGROUND_RED			= 0x0004; // text color contains red.
	private static final int FOREGROUND_INTENSITY 	= 0x0008; // text color is intensified.
	private static final int BACKGROUND_BLUE 		= 0x0010; // background color contains blue.
	private static final int BACKGROUND_GREEN		= 0x0020; // background color contains green.
	private static final int BACKGROUND_RED			= 0x0040; // background color contains red.
	private static final int BACKGROUND_INTENSITY	= 0x0080; // background color is intensified.

    public static final int RESIZE_NONE = 0;
    public static final int RESIZE_SCREEN = 1;
    public static final int RESIZE_FONT = 2;

    /**
     * Attribute 0 sets no color bits, so paintAll draws such cells as black text on black.
     */
    public static final int NORMAL = 0;

    /**
     * Shared by all constructors: it builds the fonts and buffers, installs the resize listener,
     * and ends with a first newBounds call.
     */
    private void InitializeConsole(int nColumns, int nRows, String strFontName, int nFontSize)
    {
      System.err.println("Console: screen size: [" + nColumns + "," + nRows + "]");

      fontNormal = new Font(strFontName, GSJC.thisInstance.nFontStyle, nFontSize);
      // Calculate caption font size
      for( int nCaptionSize=3; ; nCaptionSize++)
      {
        fm = getFontMetrics(fontCaption = new Font("DialogInput", GSJC.thisInstance.nFontStyle, nCaptionSize));

        if( fm.getAscent() >= 13)
			break;
      }

      setFont(fontNormal);
      fm = getFontMetrics(fontNormal);
      if(fm != null)
        {
          // Cell size is measured once here and measured again by every newBounds.
          charWidth = fm.charWidth('@');
          charHeight = fm.getHeight();
          charDescent = fm.getDescent();
        }

      resizeStrategy = RESIZE_FONT;

      size = new Dimension(nColumns, nRows);

      // New cells hold '\0' and attribute 0; paintAll rewrites characters below ' ' to spaces
      // before drawing them.
      charArray = new char[size.height][size.width]; // Initializing array by nulls
      charAttributes = new int[size.height][size.width]; // Initializing array by nulls

      bufSize = size.height;
      maxBufSize = 2 * size.height;

      // Only the row flags are set here; index 0 stays false until redraw or newBounds sets it.
      update = new boolean[size.height + 1];
      for( int k=1; k<= size.height; k++)
          update[k] = true;     // Mark all lines for update

      // No layout manager, so the panel's size comes only from its container's setBounds calls.
      setLayout(null);
      addComponentListener(new ComponentAdapter()
      {
        // Each resize passes the new bounds to newBounds, which rebuilds the off-screen image and
        // applies the resize strategy.
        public void componentResized(ComponentEvent ce)
        {
          Rectangle rect = Console.this.getBounds();
          Console.this.newBounds(rect.x, rect.y, rect.width, rect.height);
        }
      });

      // MSDOS frame data
      if( GSJC.thisInstance.bMSDOSFrame)
        {
          // The frame images are loaded relative to GSJC.thisInstance's code base and are drawn
          // only in MSDOS frame mode.
          URL url=GSJC.thisInstance.getCodeBase();
          imgMSDOS = GSJC.thisInstance.getImage(url, "msdos.gif");
          imgButtons = GSJC.thisInstance.getImage(url, "buttons.gif");
        }

      // A new component usually has zero size here, so newBounds returns early and nothing is
      // painted until the first resize supplies real bounds.
      Rectangle rect = getBounds();
      newBounds(rect.x, rect.y, rect.width, rect.height);
    }

	//-----------------------------------------------------------------------

	public Console ()
        {
          // Defaults are an 80 x 25 grid in 12-point Courier.
          InitializeConsole(80, 25, "Courier", 12);
        }

	//-----------------------------------------------------------------------

	public Console (int nColumns, int nRows)
        {
          InitializeConsole(nColumns, nRows, "Courier", 12);
        }

	//-----------------------------------------------------------------------

	public Console (String strFontName, int nFontSize)
        {
          InitializeConsole(80, 25, strFontName, nFontSize);
        }

	//-----------------------------------------------------------------------

	public Console (int nColumns, int nRows, String strFontName, int nFontSize)
        {
          InitializeConsole(nColumns, nRows, strFontName, nFontSize);
        }

	//-----------------------------------------------------------------------

	// Display character without attributes
        public void putChar(int nLeft, int nTop, char ch)
        {
          putChar(nLeft, nTop, ch, NORMAL);
        }

	//-----------------------------------------------------------------------

	// Display character with attributes
	public void putChar(int nLeft, int nTop, char ch, int nAttributes)
	{
      int nColumn = checkBounds(nLeft, 0, size.width - 1);	
	  int nRow = checkBounds(nTop, 0, size.height - 1);
	  charArray[nRow][nColumn] = ch;
	  charAttributes[nRow][nColumn] = nAttributes;

	  // Only the row is flagged; nothing appears until a repaint runs update.
	  markLine(nRow, 1);
	}
	
	//-----------------------------------------------------------------------

	// Get character without attributes
	public char getChar(int nLeft, int nTop)
	{
      // Reads are clamped the same way as writes, so an out-of-range position returns the nearest
      // edge cell.
      int nColumn = checkBounds(nLeft, 0, size.width - 1);	
	  int nRow = checkBounds(nTop, 0, size.height - 1);
	  return charArray[nRow][nColumn];
	}
	
	//-----------------------------------------------------------------------

	// Get character attributes
	public int getAttributes(int nLeft, int nTop)
	{
      int nColumn = checkBounds(nLeft, 0, size.width - 1);	
	  int nRow = checkBounds(nTop, 0, size.height - 1);
	  return charAttributes[nRow][nColumn];
	}
	
	//-----------------------------------------------------------------------

	public void putString(int nLeft, int nTop, String str)
	{
	  putString(nLeft, nTop, str, NORMAL);
	}
	
	//-----------------------------------------------------------------------

	public void putString(int nLeft, int nTop, String str, int nAttributes)
        {
          // Writing stops at the right edge with no wrap; with a negative nLeft the first
          // characters clamp onto column 0 and overwrite each other there.
          for(int k=0; k<str.length()&&(nLeft+k<size.width); k++)
            putChar(nLeft + k, nTop, str.charAt(k), nAttributes);
        }

	//-----------------------------------------------------------------------

	public void setCursorPos(int nLeft, int nTop)
        {
          int nColumn = checkBounds(nLeft, 0, size.width - 1);	
          int nRow = checkBounds(nTop, 0, size.height - 1);

          // Flags the row of the old cursor so that redrawing it removes the old cursor bar from
          // the off-screen image.
          markLine(cursorY, 1);

          cursorX = (nColumn < size.width) ? nColumn : size.width;
          cursorY = (nRow < size.height) ? nRow : size.height;

          markLine(nRow, 1);
        }

	//-----------------------------------------------------------------------

	// Method returns cursor position
        public Dimension getCursorPos()
        {
          // Dimension class used for representing a pair of x, y integer values,
          // Cursor X position stored in Dimension.width, Cursor Y position in Dimension.height
          return new Dimension(cursorX, cursorY);
        }

	//-----------------------------------------------------------------------

	public void setWindowSize(int nColumns, int nRows)
        {
          // Keeps the old buffer row count, because bufSize may grow below and the copy must stop
          // at the rows that actually exist.
          int n = bufSize;

          if( (nColumns<1) || (nRows<1) )
            return;

          // While screenLocked is set, paintAll returns at once, so no paint reads buffers of
          // mixed sizes.
          screenLocked = true;
          Graphics g = getGraphics();
          super.update(g); // plot last frame
          // getGraphics can return null when the panel is not displayable, so dispose is guarded.
          if( g != null)
            g.dispose();

          if( nRows > maxBufSize)	// screen buffer larger, create new buffers
        	maxBufSize = nRows;
          if( nRows > bufSize)		// append
        	bufSize = nRows;

          // The new buffers keep bufSize rows; each copied row keeps min(old, new) columns, e.g.
          // going from 80 to 40 columns keeps columns 0-39, and going from 40 to 80 leaves columns
          // 40-79 as '\0'.
          char newCharArray[][] = new char[bufSize][nColumns]; // Initializing array by nulls
          int newCharAttributes[][] = new int[bufSize][nColumns]; // Initializing array by nulls
					
          for(int i=0; (i<n)&&(i<bufSize); i++)
          {
            System.arraycopy(charArray[i], 0, newCharArray[i], 0, (nColumns < size.width) ? nColumns : size.width);
            System.arraycopy(charAttributes[i], 0, newCharAttributes[i], 0, (nColumns < size.width) ? nColumns : size.width);
          }

          charArray = newCharArray;
          charAttributes = newCharAttributes;

          size = new Dimension(nColumns, nRows);

          // Index 0 is set as well here, so the next paint redraws every row.
          update = new boolean[nRows + 1];
          for( int k=0; k<=nRows; k++)
            update[k] = true;

          screenLocked = false;

          Rectangle rect = getBounds();
          // When this was called from newBounds under RESIZE_SCREEN, the nested newBounds computes
          // the same grid from the same bounds and cell size, so it does not call setWindowSize
          // again.
          newBounds(rect.x, rect.y, rect.width, rect.height);
        }

	//-----------------------------------------------------------------------

	public void setResizeStrategy(int strategy)
	{
	  // The value is not checked; anything other than RESIZE_SCREEN or RESIZE_FONT disables
	  // automatic resizing.
	  resizeStrategy = strategy;
	}

	//-----------------------------------------------------------------------

	public int getRows()
	{
	  return size.height;
	}
	
	public int getColumns()
	{
	  return size.width;
	}

	//-----------------------------------------------------------------------

	public void setBorder(int width, boolean three_d)
        {
          // A nonzero width adds one pixel on each side, e.g. width 2 gives insets of 3, and
          // paintAll then draws three nested 3D rectangles.
          if (width == 0)
            insets = new Insets(0,0,0,0);
          else
            insets = new Insets(width+1, width+1, width+1, width+1);

          raised = three_d;
        }

	//-----------------------------------------------------------------------

	public void markLine(int nTop, int nRows)
        {
          // The start row is clamped and the count stops at the last row; e.g. markLine(23, 5) on
          // 25 rows flags only rows 23 and 24.
          int first = checkBounds(nTop, 0, size.height - 1);

          for(int i=0; (i<nRows)&&(first+i<size.height); i++)
            update[first + i + 1] = true;
        }

	//-----------------------------------------------------------------------

	public void redraw()	// redraw picture
	{
	  // Forces a full redraw on the next paint, even for rows whose flags are clear.
	  update[0] = true;
	  repaint();
	}

	//-----------------------------------------------------------------------

    public void update(Graphics g)
    {
        // wait until init OffScreen area
        if(m_imgOffScreenImage == null)
            return;

        // The component is not cleared first; every pixel comes from the off-screen image, which
        // paintAll updates only for flagged rows.
        paintAll(m_gOffScreenGraphics);
        paint(g);
    }

	//-----------------------------------------------------------------------

    public synchronized void paint(Graphics g)
    {
        // Synchronized like paintAll, so the image is not copied while paintAll is drawing into
        // it.
        if(m_imgOffScreenImage != null)
            g.drawImage(m_imgOffScreenImage, 0, 0, this);
    }

	//-----------------------------------------------------------------------

	private int checkBounds(int nValue, int nMin, int nMax)
	{
		// Clamps nValue into [nMin, nMax]; e.g. checkBounds(-1, 0, 24) returns 0.
		if (nValue < nMin)
			return nMin;
		if (nValue > nMax)
			return nMax;
		return nValue;
	}

	//-----------------------------------------------------------------------

	public void newBounds(int x, int y, int nWidth, int nHeight) 
	{
          // Sizes of zero or less are ignored, which leaves the previous off-screen image in
          // place.
          System.err.println("Console: newBounds(" + x + "," + y + "," + nWidth + "," + nHeight + ")");
          if( nWidth <= 0 || nHeight <= 0)
            return;
	    // double-buffering
	    Dimension d = getSize();
	    // The image uses the component's current size instead of the parameters and starts blank,
	    // which is why update[0] is set at the end.
	    m_imgOffScreenImage = createImage(d.width, d.height);
	    m_gOffScreenGraphics = m_imgOffScreenImage.getGraphics();

	    if (insets != null) {
		  int nHorz = (insets.left) + (insets.right);
		  // The insets are removed first, so both strategies fit the grid inside the border.
		  nWidth -= nHorz;

		  int nVert = (insets.top) + (insets.bottom);
		  nHeight -= nVert;
	    }

	    if( GSJC.thisInstance.bMSDOSFrame)
	      {
		// In MSDOS frame mode, 11 pixels of width and 30 of height are also kept for the frame and
		// caption bar.
		nWidth -= 11;
		nHeight -= 30;
	      }

            // The current font is kept so that it can be restored if no smaller size fits.
            Font fn = fontNormal;
            String strFontName = fontNormal.getName();

	        fm = getFontMetrics(fontNormal);
	        if(fm != null) 
	          {
	            charWidth = fm.charWidth('@');
	            charHeight = fm.getHeight();
	          }

                switch(resizeStrategy) {
                case RESIZE_SCREEN:
                  {
                    // E.g. an area of 800 x 400 pixels with 8 x 16 cells gives 100 columns by 25
                    // rows.
                    int nColumns = nWidth / charWidth;
                    int nRows = nHeight / charHeight;
                    if( (nColumns != size.width) || (nRows != size.height) )
                      setWindowSize(nColumns, nRows);
                  }
                  break;

                case RESIZE_FONT:
                  {
		    // The largest cell that still fits, e.g. 640 x 400 pixels for an 80 x 25 grid gives at
		    // most 8 x 16.
		    int nMaxCharHeight = nHeight / size.height;
		    int nMaxCharWidth = nWidth / size.width;

                    // The search starts at a point size equal to the current cell height in
                    // pixels.
                    fontNormal = new Font(strFontName, GSJC.thisInstance.nFontStyle, charHeight);
                    fm = getFontMetrics(fontNormal);
			
                    // Grows the font one point at a time until both the height and the '@' width
                    // reach their limits.
                    if( (fm.getHeight() < nMaxCharHeight) || (fm.charWidth('@') < nMaxCharWidth) ) 
                    for(;;)
                    {
                      fontNormal = new Font(strFontName, GSJC.thisInstance.nFontStyle, ++charHeight);
                      fm = getFontMetrics(fontNormal);

                      if ( (fm.getHeight() >= nMaxCharHeight) && (fm.charWidth('@') >= nMaxCharWidth) )
                        break;
                    }

                    // Then shrinks it until both fit within the limits, so the result is the
                    // largest size tried that fits, or size 1 if none fits.
                    if( (fm.getHeight() > nMaxCharHeight) || (fm.charWidth('@') > nMaxCharWidth) ) 
                    for(;;)
                    {
                      fontNormal = new Font(strFontName, GSJC.thisInstance.nFontStyle, --charHeight);
                      fm = getFontMetrics(fontNormal);

                      if ( (charHeight <= 1) || ((fm.getHeight() <= nMaxCharHeight) && (fm.charWidth('@') <= nMaxCharWidth)) )
                        break;
                    }

                    // Reaching size 1 counts as failure, and the font from before this call is
                    // used again.
                    if( charHeight <= 1 )
                    {
		      fontNormal = fn;
		      System.err.println("Console: unable to resize font");
		    }

                    setFont(fontNormal);
                    fm = getFontMetrics(fontNormal);
                    // The cell metrics are refreshed from the chosen font so that painting and
                    // getDisplaySize use the new size.
                    charWidth = fm.charWidth('@');
                    charHeight = fm.getHeight();
                    charDescent = fm.getDescent();
                  }
                  break;
                }

		// update whole screen
		update[0] = true;

		repaint();
	}

	//-----------------------------------------------------------------------

	public Dimension getDisplaySize() 
	{
	  // Size in pixels of the text area alone, e.g. 80 x 25 cells of 8 x 16 give 640 x 400, with
	  // no border or frame.
	  return new Dimension(size.width * charWidth, size.height * charHeight);
	}

	//-----------------------------------------------------------------------

	public Dimension getCharSize() 
	{
	  return new Dimension(charWidth, charHeight);
	}

	//-----------------------------------------------------------------------

	public Insets getInsets() 
	{
	    // Before setBorder is called, the inherited insets are used.
	    return (insets == null) ? super.getInsets() : insets;
	}
	
	//-----------------------------------------------------------------------
	
	public void setCursorVisible(boolean bVisible)
	{
		bCursorVisible = bVisible;
	}

	//-----------------------------------------------------------------------
	
	public void setCursorSize(int nSizePercentage)
	{
	    // The value is not range-checked; 0 hides the bar, and 100 fills the whole cell height.
	    nCursorSize = nSizePercentage;	
	}
	
	//-----------------------------------------------------------------------
	
	public void clearScreen()
	{
		// Fills every cell with a space in attribute 0x07 (gray text on black); the cursor
		// position is left unchanged.
		for(int i=0; i<size.height; i++)
		  for(int j=0; j<size.width; j++)
		    putChar(j, i,  ' ', 0x07); 
	}
	
	//-----------------------------------------------------------------------

	public void setCaption(String strCaption)
	{
	  // No repaint is requested, and the caption is drawn only in MSDOS frame mode.
	  this.strCaption = strCaption;
	}
	
	//-----------------------------------------------------------------------

    public synchronized void paintAll(Graphics g)
    {
	  // Coordinates of the left top character in main frame
          int nLeft, nTop;

          // Returning here leaves the row flags set, so those rows are drawn on a later pass.
          if( screenLocked)		// skip painting while buffers are resized
            return;

          if( GSJC.thisInstance.bTopLeftLocation) {
            // position from left top
            nLeft = getInsets().left;
            nTop  = getInsets().top;
          }
          else {
        	// Center screen area within Frame coordinates
			nLeft = (super.getSize().width - size.width * charWidth) / 2;
			nTop = (super.getSize().height - size.height * charHeight) / 2;
          }

          // Moves the grid down in MSDOS frame mode to leave room for the caption bar.
          if( GSJC.thisInstance.bMSDOSFrame)
            nTop += 9;

          g.setFont(fontNormal);
          for(int nRow=0; nRow<size.height; nRow++) 
		  {
            if( update[0] || update[nRow + 1] ) {
              // The flag is cleared before drawing, so a row marked again during this pass is
              // redrawn on a later one.
              update[nRow + 1] = false;

              for(int nColumn=0; nColumn< size.width; nColumn++)
                {
                  int nCharactersCount=0;
                  int actual_attr = charAttributes[nRow][nColumn];
                  char ch = charArray[nRow][nColumn];

                  // Convert attributes to colors
                  int nForegroundRgb = 0;
                  // Each color channel is 0x80 normally and 0xFF with the intensity bit; e.g.
                  // attribute 0x04 gives 0x800000 and 0x0C gives 0xFF0000.
                  int shift = 0x80;  // Small 3 bit palette

                  if( (actual_attr & FOREGROUND_INTENSITY) != 0)
                    shift = 0xFF; // Large 3 bit palette

                  if( (actual_attr & FOREGROUND_RED) != 0)
                    nForegroundRgb |= shift<<16;
                  if( (actual_attr & FOREGROUND_GREEN) != 0)
                    nForegroundRgb |= shift<<8;
                  if( (actual_attr & FOREGROUND_BLUE) != 0)
                    nForegroundRgb |= shift;

                  Color crActualForeground = new Color(nForegroundRgb);

                  int nBackgroundRgb = 0;
                  shift = 0x80;     // Small 3 bit palette

                  if( (actual_attr & BACKGROUND_INTENSITY) != 0)
                    shift = 0xFF; // Large 3 bit palette

                  if( (actual_attr & BACKGROUND_RED) != 0)
                    nBackgroundRgb |= shift<<16;
                  if( (actual_attr & BACKGROUND_GREEN) != 0)
                    nBackgroundRgb |= shift<<8;
                  if( (actual_attr & BACKGROUND_BLUE) != 0)
                    nBackgroundRgb |= shift;

                  Color crActualBackground = new Color(nBackgroundRgb);

                  // update caracters
                  if( sf.inSoftFont(ch) )
                    {
                      g.setColor(crActualBackground);
                      g.fillRect(nColumn*charWidth+nLeft, nRow*charHeight+nTop, charWidth, charHeight);
                      g.setColor(crActualForeground);
                      sf.drawChar(g, ch, nLeft+nColumn*charWidth, nRow*charHeight+nTop, charWidth, charHeight);
                    }
                  else
                    {
                      // collect the run of equally attributed characters, replacing non-printable ones by space
                      while(nColumn+nCharactersCount<size.width
                            &&
                            (charAttributes[nRow][nColumn+nCharactersCount] == actual_attr)
                            &&
                            !sf.inSoftFont(charArray[nRow][nColumn+nCharactersCount]))
                        {
                          // This changes the buffer itself, so getChar returns ' ' for such a cell
                          // after it has been painted.
                          if( charArray[nRow][nColumn+nCharactersCount] < ' ')
                            charArray[nRow][nColumn+nCharactersCount] = ' ';

                          nCharactersCount++;
                        }

                      g.setColor(crActualBackground);
                      g.fillRect(nColumn*charWidth+nLeft, nRow*charHeight+nTop, nCharactersCount*charWidth, charHeight);
                      g.setColor(crActualForeground);
                      // The baseline sits charDescent pixels above the bottom of the cell.
                      g.drawChars(charArray[nRow], nColumn, nCharactersCount, nColumn*charWidth+nLeft, (nRow+1)*charHeight-charDescent+nTop);
                      // One less than the run length, because the for loop adds one more.
                      nColumn += nCharactersCount-1;
                    }
                }
            }
	    }

            // draw cursor
            if(bCursorVisible)
              {
				// Integer math rounds down, e.g. a 16-pixel cell at 10% gives 1 pixel, and a
				// 9-pixel cell gives 0 before the fix-up below.
				int nCursorHeight =  charHeight * nCursorSize / 100;

				// draw at least one pixel when the percentage rounds down to zero
				if( (nCursorHeight == 0) && (nCursorSize > 0))
				  nCursorHeight = 1;

				g.setColor(Color.black.brighter());
				// XOR mode makes the bar invert the pixels beneath it; it is anchored at the
				// bottom of the cursor cell.
				g.setXORMode(Color.red.brighter());
				g.fillRect(cursorX * charWidth + nLeft, (cursorY + 1) * charHeight + nTop - nCursorHeight, charWidth, nCursorHeight);
				g.setPaintMode();
              }

            // draw frame for non-Windows screens
            if( (insets != null)&&(!GSJC.thisInstance.bMSDOSFrame))
              {
                g.setColor(getBackground());
                nLeft--; nTop--;
                // Draws insets.top rectangles, each one pixel further out than the last, starting
                // just outside the text grid.
                for(int k=insets.top-1; k>=0; k--)	// draw frame
                  g.draw3DRect(nLeft-k, nTop-k, charWidth * size.width + 1 + k * 2, charHeight * size.height + 1 + k * 2, raised);
              }
        
            // draw frame with buttons for MSDOS emulator
            if( GSJC.thisInstance.bMSDOSFrame)
              {
                // nRight and nBottom are the right and bottom pixel edges of the text grid.
                int nRight = nLeft + charWidth * size.width;
                int nBottom = nTop + charHeight * size.height;

                g.setColor(Color.darkGray);
                g.drawLine(nLeft, nTop, nRight, nTop);
                g.drawLine(nLeft, nTop, nLeft, nBottom);

                g.setColor(Color.lightGray);
                g.drawLine(nLeft+1, nBottom, nRight, nBottom);
                g.drawLine(nRight, nTop+1, nRight, nBottom-1);
  
                g.setColor(Color.white);
                g.drawLine(nLeft, nBottom+1, nRight+1, nBottom+1);
                g.drawLine(nRight+1, nTop, nRight+1, nBottom);

                 // Draw frame with buttons
                g.setColor(Color.lightGray);
                // The outer frame extends 20 or more pixels above the grid, which covers the
                // caption bar.
                g.drawRect(nLeft-1, nTop-20, nRight-nLeft+3, nBottom-nTop+22);
                g.drawRect(nLeft-2, nTop-21, nRight-nLeft+5, nBottom-nTop+24);

                // Horizontal shadow
                g.drawLine(nLeft, nTop-1, nRight+1, nTop-1);

                // Hi light
                g.setColor(Color.white);
                g.drawLine(nLeft-3, nTop-22, nRight+3, nTop-22);
                g.drawLine(nLeft-3, nTop-22, nLeft-3, nBottom+3);

                // Low light
                g.setColor(Color.lightGray);
                g.drawLine(nLeft-3, nTop-23, nRight+4, nTop-23);
                g.drawLine(nLeft-4, nTop-23, nLeft-4, nBottom+4);

                // Shadow
                g.setColor(Color.darkGray);
                g.drawLine(nLeft-3, nBottom+4, nRight+4, nBottom+4);
                g.drawLine(nRight+4, nTop-22, nRight+4, nBottom+3);

                // Black line
                g.setColor(Color.black);
                g.drawLine(nLeft-4, nBottom+5, nRight+5, nBottom+5);
                g.drawLine(nRight+5, nTop-23, nRight+5, nBottom+4);

                // Caption bar
                g.setColor(new Color(0x00,0x00,0x80));
                // An 18-pixel navy caption bar directly above the grid.
                g.fillRect(nLeft, nTop-19, nRight-nLeft+2, 18);

                // Small icon
                g.drawImage(imgMSDOS, nLeft, nTop-19, this); // Jast show image

                // Buttons
                g.drawImage(imgButtons, nRight-52, nTop-19, this);

                int uNumberOfCharsToDraw;

                // Caption string
                g.setColor(Color.white);
                g.setFont(fontCaption);
                fm = getFontMetrics(fontCaption);
                char chars[] = strCaption.toCharArray();
                uNumberOfCharsToDraw = chars.length;

                // Calculate length of caption string
                while(fm.charsWidth(chars, 0, uNumberOfCharsToDraw) > (nRight-nLeft-76))
                    uNumberOfCharsToDraw--;

                if(uNumberOfCharsToDraw < chars.length) {
                  // When the caption was cut, its last three visible characters become "...".
                  chars[uNumberOfCharsToDraw-1] = '.';
                  chars[uNumberOfCharsToDraw-2] = '.';
                  chars[uNumberOfCharsToDraw-3] = '.';
                }

                // Draw caption string
                g.drawChars(chars, 0, uNumberOfCharsToDraw, nLeft+21, nTop-5 );
              } // if( GSJC.thisInstance.bMSDOSFrame)

            // Cleared only at the end, so every row is redrawn during a full-screen pass.
            update[0] = false;
    }

}
