/*
 * Prints a text file by one of three routes chosen in print(): a printCommand applet parameter in
 * which each "???" is replaced by the file name and then run as a process, the Windows NT "print"
 * command, or AWT PrintJob rendering. The rendering route draws the file in 12-point Courier
 * inside 1/25-page margins, wrapping at token boundaries, expanding tabs to 8-space stops and
 * starting a new page when the next baseline would pass the bottom. Every route reports exceptions
 * to stderr instead of propagating them.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.StringTokenizer;

class GS_Print
{
//=============================================================================
// static void print()
//=============================================================================
    static void print(String fileName)
    {
        String osName = System.getProperty("os.name");

        System.out.println(osName);

        osName = osName.toUpperCase();

        // When the printCommand parameter is present it alone decides how to print, and the method
        // returns without trying the built-in routes.
        String printCommand = GSJC.thisInstance.getParameter("printCommand");
        if(printCommand != null)
        {
			String build = "";
			int searchStart = 0;
			int searchPos = 0;
			// Builds a display copy of the command with each "???" replaced; e.g. "lpr -P lp ???
			// now" with "a.txt" matches at 10, giving "lpr -P lp a.txt", then searchStart becomes
			// 13.
			while((searchPos = printCommand.indexOf("???", searchPos)) != -1)
			{
				build = build.concat(printCommand.substring(searchStart, searchPos))
						.concat(fileName);
				searchPos += 3;
				searchStart = searchPos;
			}

			if(searchPos != 0)
			{
	    	    // Appends the text after the last match, " now" in that example; build is used
	    	    // only for the log line.
	    	    if(printCommand.length() > searchStart)
				    build = build.concat(printCommand.substring(searchStart));

            	System.err.println("\nPrint command is <" + build + ">");

            	try
            	{
                    // the command's words are split as given, so the file name stays one argument
                    StringTokenizer stCommand = new StringTokenizer(printCommand);
                    String[] astrCommand = new String[stCommand.countTokens()];
                    for(int i = 0; i < astrCommand.length; i++)
                        astrCommand[i] = stCommand.nextToken().replace("???", fileName);
                    // The array form runs the program directly without a shell, so each token is
                    // passed exactly as split.
                    Runtime.getRuntime().exec(astrCommand);
            	}
            	catch(Exception e)
            	{
                	System.err.println("\nException occured:");
                	e.printStackTrace();
            	}
			}

			return;
        }

        // Both substrings must appear in the upper-cased name: "WINDOWS NT" matches, while
        // "WINDOWS XP" has no "NT" and falls to graphics printing.
        if(osName.indexOf("WIN") != -1 && osName.indexOf("NT") != -1)
           printUsesNTPrintCommand(fileName);
        else
            printUsesGraphics(fileName);
    }

//=============================================================================
// static void printUsesNTPrintCommand()
//=============================================================================
    static void printUsesNTPrintCommand(String fileName)
    {
        try
        {
            // Passes the file name as its own argument; a failure to start is only logged.
            Runtime.getRuntime().exec(new String[] { "print", fileName });
        }
        catch(Exception e)
        {
            System.err.println("\nException occured:");
            e.printStackTrace();
        }
    }

//=============================================================================
// static void printUsesGraphics()
//=============================================================================
    static void printUsesGraphics(String fileName)
    {
        File file = new File(fileName);
        Font courier = new Font("Courier", Font.PLAIN, 12);
        PrintJob printJob;
        Properties printProps = new Properties();
        Graphics page = null;
        Dimension pageDimension;
        int pageBottom;
        int marginx, marginy;
        int pagewidth, pageheight;
        int tabSize;

        Toolkit tk = Toolkit.getDefaultToolkit();
        FontMetrics fontMetrics = tk.getFontMetrics(courier);
        int lineHeight = fontMetrics.getHeight();
        int xpos = 0, ypos = fontMetrics.getAscent();

        // Shows the print dialog; a null job means the user cancelled, so nothing is printed.
        printJob = Toolkit.getDefaultToolkit().getPrintJob(new Frame(), "Print File", printProps);

        if (printJob == null)
            return;

        pageDimension = new Dimension(printJob.getPageDimension());
        // Each margin is 1/25 of the page; e.g. a 612x792 page gives margins 24 and 31 and a
        // printable area of 564x730.
        marginx = pageDimension.width/25;
        marginy = pageDimension.height/25;
        pagewidth = pageDimension.width - marginx*2;
        pageheight = pageDimension.height - marginy*2;
        // A line whose baseline would exceed this would not fit fully, so it triggers a page
        // break.
        pageBottom = pageheight - lineHeight;

        // Tab stops fall every 8 space widths of the font.
        tabSize = 8*fontMetrics.stringWidth(" ");

        try
        {
            BufferedReader inputStream = new BufferedReader(new FileReader(file));
            String line;

			//loop through the input
            while((line = inputStream.readLine()) != null)
            {
				//keep blank lines
				if(line.equals(""))
					line = " ";

				// Delimiters are returned as tokens so spaces are measured and drawn and tabs can
				// be expanded; blank lines were turned into " " so they still yield a token and
				// advance a line.
				StringTokenizer st = new StringTokenizer(line, " \t", true);

				/*
				* String Tokenizer is a little peculiar.  I was trying to make it use the tab character
				* as an ordinary text character.  Printing with tabs is really screwed if you are using
				* proportional fonts.
				*/
				while(st.hasMoreElements())
				{
					int wsize;
					String tok = st.nextToken();
					boolean bIsTab = tok.equals("\t");
					if(bIsTab)
					{
						// Advances to the next multiple of tabSize; e.g. tabSize 56 at xpos 70
						// gives 112-70 = 42, and at xpos 56 a full 56.
						wsize = (xpos + tabSize)/tabSize*(tabSize);
						wsize -= xpos;
					}
					else
						wsize = fontMetrics.stringWidth(tok);

					// Wraps before any token that would cross the right edge, including the first
					// token of each line because xpos was set to pagewidth after the previous
					// line.
					if(xpos + wsize > pagewidth)
					{
						ypos += lineHeight;
						xpos = 0;
						/*
						* if this is a tab, allow it to be part of the next line, but only
						* the first tab - don't break to a new line on the second tab!
						*/
						if(bIsTab)
							wsize = tabSize;
						// Disposing the full page and nulling it makes the block below fetch a
						// fresh page.
						if(ypos > pageBottom)
						{
							page.dispose();
							page = null;
						}
					}

					// Runs for the first token of the document and after every page break; the
					// translate and clip keep drawing inside the margins.
					if(page == null)
					{
						page = printJob.getGraphics();
						page.translate(marginx, marginy);
						page.clipRect(0, 0, pagewidth, pageheight);
						page.setFont(courier);
						page.setColor(Color.black);
						// Baseline starts at the font ascent so the first line's glyphs begin at
						// the top margin.
						ypos = fontMetrics.getAscent();
						xpos = 0;
						/*
						* if this is the end of a line, allow the 1st tab to print on the next line.
						*/
						if(bIsTab)
							wsize = tabSize;
					}

					// Tabs only move xpos; drawing them would print a box or nothing useful.
					if(!bIsTab)
						page.drawString(tok, xpos, ypos);

					xpos += wsize;
				}

				// Forces the next line's first token to take the wrap branch, which moves down one
				// line and may break the page.
				xpos = pagewidth;
            }

            // The last page is disposed here because the loop only disposes pages it has filled.
            inputStream.close();

            //close graphics
            if (page != null)
                page.dispose();
        }

        catch(Exception e)
        {
             System.err.println("\nException occured:");
             e.printStackTrace();
        }

        finally
        {
            // Ending the job in finally sends whatever was drawn even when reading failed.
            printJob.end();
        }
    }
}
