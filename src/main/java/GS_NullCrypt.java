/**
 * Implements the GS_Crypt hooks as a pass-through: gscPrepareKey ignores the key, gscMangle and
 * gscUnmangle copy dwDataLen bytes straight to the output buffer (doing nothing for zero),
 * gscInitUser128 clears s_b40Bit, and every method returns true.
 */
class GS_NullCrypt extends GS_Crypt
{
	public boolean gscPrepareKey(byte[] byKey, int iKeyLen)
	{
	    return true;
	}

	public boolean gscMangle(byte[] lpPlainText, int dwDataLen, boolean bLast, byte[] lpCipherText)
	{
		if (dwDataLen == 0)
			return true;

		System.arraycopy(lpPlainText, 0, lpCipherText, 0, dwDataLen);	// the null cipher passes the text unchanged
 		return true;
	}

	public boolean gscUnmangle(byte[] lpCipherText, int dwDataLen, boolean bLast, byte[] lpPlainText)
	{
		if (dwDataLen == 0)
			return true;

		System.arraycopy(lpCipherText, 0, lpPlainText, 0, dwDataLen);	// the null cipher passes the text unchanged
		return true;
	}

	public boolean gscInitUser128()
	{
		s_b40Bit = false;
	    return true;
	}

	public boolean gscInitUser40()
	{
		return true;
	}
}
