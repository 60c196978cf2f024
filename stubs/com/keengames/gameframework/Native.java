/*
 * Stand-in for the bridge to the game's native engine, which is not part of this project. It keeps
 * what it is handed where a run can read it. It holds no key for purchase verification: getGameId
 * returns "" unless a test sets a key of its own.
 */
package com.keengames.gameframework;

public class Native
{
	private static String m_gcmToken;
	private static boolean m_paymentSupported;
	private static int m_orderChecks;
	private static String m_gameId = "";
	
	public static void setGCMToken(String token)
	{
		m_gcmToken = token;
	}
	
	public static String getGCMToken()
	{
		return m_gcmToken;
	}
	
	public static void setPaymentSupported(boolean supported)
	{
		m_paymentSupported = supported;
	}
	
	public static boolean isPaymentSupported()
	{
		return m_paymentSupported;
	}
	
	/**
	 * Called when the orders table has new orders; counts the calls.
	 */
	public static void checkOrders()
	{
		++m_orderChecks;
	}
	
	public static int getOrderChecks()
	{
		return m_orderChecks;
	}
	
	/**
	 * @return The base64 public key that purchase data is verified with.
	 */
	public static String getGameId()
	{
		return m_gameId;
	}
	
	/**
	 * For tests only, which set a key of their own.
	 */
	public static void setGameId(String gameId)
	{
		m_gameId = gameId;
	}
}
