package com.taldevik.ace;

import java.io.IOException;

/**
 * Decodes the base64 text that the server sends for decoration images.
 */
public class Base64
{
	public static byte[] decode(String data) throws IOException
	{
		try
		{
			return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
		}
		catch(IllegalArgumentException e)
		{
			throw new IOException("bad base64", e);
		}
	}
}
