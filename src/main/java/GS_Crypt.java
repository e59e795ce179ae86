// The base of the session's crypt classes (GS_NullCrypt); GSJC.classGS_Crypt names the one in use.
abstract class GS_Crypt
{
	static boolean s_b40Bit = true;

	// The logon key; Telnet puts the user name into its copy in GSJC.byMangler at LRAENC_LOGONNAME_POS
	static final byte[] LRAENC_LOGON_KEY = "Console-Logon-Key".getBytes();
	static final int S_LRAENC_LOGON_KEY = LRAENC_LOGON_KEY.length;
	static final int LRAENC_LOGONNAME_POS = 8;

	public abstract boolean gscPrepareKey(byte[] byKey, int iKeyLen);

	public abstract boolean gscMangle(byte[] lpPlainText, int dwDataLen, boolean bLast, byte[] lpCipherText);

	public abstract boolean gscUnmangle(byte[] lpCipherText, int dwDataLen, boolean bLast, byte[] lpPlainText);

	// Writes each byte as two uppercase hex digits
	static void gscBinToASCII(byte[] byBin, int nLen, byte[] byASCII)
	{
		final String strHex = "0123456789ABCDEF";

		for (int i = 0; i < nLen; i++)
		{
			byASCII[2 * i] = (byte)strHex.charAt((byBin[i] >> 4) & 0x0F);
			byASCII[2 * i + 1] = (byte)strHex.charAt(byBin[i] & 0x0F);
		}
	}
}
