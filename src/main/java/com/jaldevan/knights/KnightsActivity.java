/*
 * Starts billing when the activity is created: it builds a PaymentService, gives it this activity
 * as its context and a Payment, then checks billing support. On destroy it unbinds that service
 * before the base teardown.
 */
package com.jaldevan.knights;

import android.app.Activity;
import android.os.Bundle;

import com.jaldevan.payment.Payment;
import com.jaldevan.payment.PaymentService;

/**
 * The program's start: sets billing going for the game.
 */
public class KnightsActivity extends Activity
{
	private PaymentService m_paymentService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_paymentService = new PaymentService();
		m_paymentService.setContext(this);
		m_paymentService.setPayment(new Payment(this));
		m_paymentService.checkPaymentSupported();
	}
	
	@Override
	protected void onDestroy()
	{
		m_paymentService.unbind();
		super.onDestroy();
	}
}
