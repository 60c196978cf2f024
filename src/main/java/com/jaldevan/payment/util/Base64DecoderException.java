package com.jaldevan.payment.util;

/**
 * Thrown when a string is not valid base64.
 */
public class Base64DecoderException extends Exception
{
	public Base64DecoderException(String msg)
	{
		// Carries the platform decoder's message when thrown from Base64.decode.
		super(msg);
	}
}
