package com.jaldevan.payment;

/**
 * Values of the market billing service's protocol.
 */
public class Consts
{
	/**
	 * The market's response codes; each one's ordinal is the code the market sends.
	 */
	public enum ResponseCode
	{
		/**
		 * Never reorder or insert here: RESULT_OK must stay 0 and RESULT_USER_CANCELED 1.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}
	
	/**
	 * The id of a request that is not tracked; PaymentService tracks only non-negative ids.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
