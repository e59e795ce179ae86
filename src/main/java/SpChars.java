import java.awt.Graphics;

// The Console's soft font: code page 437's shade, line and block characters 0xB0-0xDF, drawn in
// the current colour to fill the character cell.
class SpChars
{
	// For 0xB3-0xDA, four digits a character: the line to the top, bottom, left and right edge
	// (0 none, 1 single, 2 double)
	private static final String strLines =
		"1100111011202210021001202220220002202020201010200110" +	// B3-BF
		"1001101101111101001111111102220120020202202202222202" +	// C0-CC
		"002222221022201101220211200110020102020122111122" +		// CD-D8
		"10100101";													// D9-DA

	boolean inSoftFont(char ch)
	{
		return ch >= 0xB0 && ch <= 0xDF;
	}

	void drawChar(Graphics g, char ch, int x, int y, int nWidth, int nHeight)
	{
		if (ch <= 0xB2)
		{
			// shades: one dot in four, every other dot, three dots in four
			for (int i = 0; i < nWidth; i++)
				for (int j = 0; j < nHeight; j++)
				{
					int nDot = (i & 1) + (j & 1);
					if (ch == 0xB0 ? nDot == 0 : ch == 0xB1 ? nDot == 1 : nDot < 2)
						g.fillRect(x + i, y + j, 1, 1);
				}
			return;
		}

		if (ch >= 0xDB)
		{
			// blocks: full, lower, left, right and upper half
			int nBlock = ch - 0xDB;
			int nLeft = (nBlock == 3) ? nWidth / 2 : 0;
			int nTop = (nBlock == 1) ? nHeight / 2 : 0;
			int nRight = (nBlock == 2) ? nWidth / 2 : nWidth;
			int nBottom = (nBlock == 4) ? nHeight / 2 : nHeight;
			g.fillRect(x + nLeft, y + nTop, nRight - nLeft, nBottom - nTop);
			return;
		}

		int nCenterX = x + nWidth / 2;
		int nCenterY = y + nHeight / 2;
		int nGap = Math.max(1, nWidth / 5);		// half the distance of a double line's strokes

		for (int k = 0; k < 4; k++)
		{
			int nWeight = strLines.charAt((ch - 0xB3) * 4 + k) - '0';

			for (int n = 0; n < nWeight; n++)
			{
				int nOffset = (nWeight == 1) ? 0 : (n == 0) ? -nGap : nGap;

				switch (k)
				{
				case 0: g.drawLine(nCenterX + nOffset, y, nCenterX + nOffset, nCenterY); break;
				case 1: g.drawLine(nCenterX + nOffset, nCenterY, nCenterX + nOffset, y + nHeight - 1); break;
				case 2: g.drawLine(x, nCenterY + nOffset, nCenterX, nCenterY + nOffset); break;
				case 3: g.drawLine(nCenterX, nCenterY + nOffset, x + nWidth - 1, nCenterY + nOffset); break;
				}
			}
		}
	}
}
