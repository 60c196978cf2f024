package com.jaldevan.payment.util;

/**
 * Base64 decoding for purchase verification, done by the platform's android.util.Base64.
 */
public class Base64
{
	public static byte[] decode(String s) throws Base64DecoderException
	{
		try
		{
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			// The platform's unchecked IllegalArgumentException becomes a checked exception
			// callers must handle.
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
