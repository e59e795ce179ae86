/*
 * Checks the Console and its soft font by painting into a BufferedImage and reading pixels back.
 * Peer.show builds a standalone GSJC with the given parameters and waits until its console is laid
 * out; displayed adds a second, bare Console to a frame without a layout so each test can set its
 * size. paint redraws the whole console under its lock before painting. tearDown disposes every
 * frame so no window carries over into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

// The Console as a component, its look and its soft font
public class ConsoleTest
{
	@After
	public void tearDown()
	{
		// Frame.getFrames lists the frames the tests opened, including those from Peer.show and
		// displayed.
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	@Test
	public void softFontDrawsLinesAndBlocks()
	{
		SpChars sf = new SpChars();
		BufferedImage img = new BufferedImage(8, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(java.awt.Color.white);
		// For 0xC4 SpChars draws at nCenterY = 0 + 16 / 2 = 8, from x 0 to the centre 4 and from
		// there to 7, so row 8 and no other turns white.
		sf.drawChar(g, '\u00C4', 0, 0, 8, 16);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 16; y++)
				assertEquals(y == 8, img.getRGB(x, y) == 0xFFFFFFFF);

		// 0xDB is nBlock 0, the full block: fillRect(0, 0, 8, 16) whitens every pixel, row 8
		// included.
		sf.drawChar(g, '\u00DB', 0, 0, 8, 16);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 16; y++)
				assertEquals(0xFFFFFFFF, img.getRGB(x, y));

		assertTrue(sf.inSoftFont('\u00B0') && sf.inSoftFont('\u00DF'));
		// 0xAF and 0xE0 sit just outside 0xB0-0xDF.
		assertFalse(sf.inSoftFont('A') || sf.inSoftFont('\u00AF') || sf.inSoftFont('\u00E0'));
	}

	@Test
	public void msdosFrameDrawsTheCaptionBarAboveTheGrid() throws Exception
	{
		Peer.show("MSDOSFrame=true");
		Console console = Peer.console();
		BufferedImage img = paint(console);
		// The 80x25 grid is centred in the console; the probe point is read relative to the grid's
		// top and right edges.
		int nTop = (console.getHeight() - 25 * console.getCharSize().height) / 2 + 9;
		int nRight = (console.getWidth() + 80 * console.getCharSize().width) / 2;
		assertEquals(0xFF000080, img.getRGB(nRight - 60, nTop - 10));
	}

	@Test
	public void topLeftLocationDrawsTheFirstCellAtTheBorder() throws Exception
	{
		Peer.show("TopLeftLocation=true");
		Console console = Peer.console();
		console.putChar(0, 0, '\u00DB', 0x0F);
		BufferedImage img = paint(console);
		// With TopLeftLocation the first cell starts at the insets' corner instead of being
		// centred, and a full block with attribute 0x0F, which these asserts show drawn white,
		// covers that cell's top-left and top-right pixels.
		assertEquals(0xFFFFFFFF, img.getRGB(console.getInsets().left, console.getInsets().top));
		assertEquals(0xFFFFFFFF, img.getRGB(console.getInsets().left + console.getCharSize().width - 1, console.getInsets().top));

		Console bare = displayed("TopLeftLocation=true");	// no setBorder: the first cell at the corner
		bare.setSize(400, 300);
		// An empty task run with invokeAndWait returns only after the events queued before it, the
		// resize from setSize among them, have been handled.
		EventQueue.invokeAndWait(() -> {});
		bare.putChar(0, 0, '\u00DB', 0x0F);
		assertEquals(0xFFFFFFFF, paint(bare).getRGB(0, 0));
	}

	static BufferedImage paint(Console console)
	{
		BufferedImage img = new BufferedImage(console.getWidth(), console.getHeight(), BufferedImage.TYPE_INT_RGB);
		synchronized (console)		// no repaint between: paintAll clears the update flags
		{
			console.redraw();
			console.paintAll(img.getGraphics());
		}
		return img;
	}

	@Test
	public void consoleBuffersKeepToTheGrid() throws Exception
	{
		Peer.show();
		Console console = new Console(5, 2);
		// Column 3 of a 5-wide row takes 'a' and 'b' at its last column 4; only cells inside the
		// grid are checked.
		console.putString(3, 0, "abcd", 7);
		assertEquals('a', console.getChar(3, 0));
		assertEquals('b', console.getChar(4, 0));

		// Out-of-range coordinates land on the nearest cell: column -5 on 0 and row 100 on 1, the
		// last of 2 rows.
		console.putChar(-5, 100, 'z', 0x1F);
		assertEquals('z', console.getChar(0, 1));
		assertEquals(0x1F, console.getAttributes(0, 1));

		// Going from 5x2 to 4x3 keeps each cell that fits in both sizes, such as (3,0) and (0,1).
		console.setWindowSize(4, 3);
		assertEquals(4, console.getColumns());
		assertEquals(3, console.getRows());
		assertEquals('a', console.getChar(3, 0));
		assertEquals('z', console.getChar(0, 1));

		// A cleared cell is a space with attribute 7.
		console.clearScreen();
		assertEquals(' ', console.getChar(0, 1));
		assertEquals(7, console.getAttributes(0, 1));
	}

	@Test
	public void resizeFontScalesTheFontWithTheWindow() throws Exception
	{
		Console console = displayed();
		console.setSize(400, 300);
		// The width check waits for the first fitted font, and the second makes sure 80 columns
		// fit in 400 pixels.
		Peer.waitFor(() -> console.getCharSize().width > 0 && console.getCharSize().width * 80 <= 400);
		int nHeight = console.getCharSize().height;
		console.setSize(1000, 700);
		// nHeight is captured so that the test waits until the font has grown for the larger
		// window, then checks that 80x25 cells still fit in 1000x700.
		Peer.waitFor(() -> console.getCharSize().height > nHeight);
		assertTrue(console.getCharSize().width * 80 <= 1000 && console.getCharSize().height * 25 <= 700);
	}

	@Test
	public void resizeScreenFitsTheGridToTheWindow() throws Exception
	{
		Console console = displayed();
		console.setResizeStrategy(Console.RESIZE_SCREEN);
		console.setSize(400, 300);
		// With cells of w by h pixels, 400x300 gives 400 / w columns and 300 / h rows, for example
		// 50 and 18 for 8x16 cells.
		EventQueue.invokeAndWait(() -> console.newBounds(0, 0, 400, 300));	// as the resize listener does
		assertEquals(400 / console.getCharSize().width, console.getColumns());
		assertEquals(300 / console.getCharSize().height, console.getRows());
	}

	// A Console of its own in a displayed frame, sized by the test
	static Console displayed(String... strParams) throws Exception
	{
		// Peer.show also makes a standalone GSJC, which sets GSJC.thisInstance; the Console made
		// below is not the one Peer.console returns.
		Peer.show(strParams);
		Frame frame = new Frame();
		// No layout manager, so the console keeps the size each test gives it.
		frame.setLayout(null);
		Console console = new Console();
		frame.add(console);
		frame.setSize(1100, 800);
		frame.setVisible(true);
		return console;
	}
}
