/*
 * Opens payment.db at schema version 1 and creates its orders table on first use. The table holds
 * one row per order id, with a product id and an integer state.
 */
package com.jaldevan.payment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of purchased orders; each order starts in state 0.
 */
public class PaymentDBOpenHelper extends SQLiteOpenHelper
{
	public PaymentDBOpenHelper(Context context)
	{
		super(context, "payment.db", null, 1);
	}
	
	/**
	 * SQLiteOpenHelper runs this only when payment.db does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE orders (orderId TEXT PRIMARY KEY, productId TEXT, state INTEGER);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
