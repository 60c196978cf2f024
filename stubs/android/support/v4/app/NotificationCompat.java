/*
 * Replacement for the support library's NotificationCompat, with the members the project calls:
 * Maven Central's only support-v4 (r7) lacks Builder.build(). Hands on to Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat
{
	public static class Builder
	{
		private Notification.Builder m_builder;
		
		public Builder(Context context)
		{
			m_builder = new Notification.Builder(context);
		}
		
		public Builder setSmallIcon(int icon)
		{
			m_builder.setSmallIcon(icon);
			return this;
		}
		
		public Builder setContentTitle(CharSequence title)
		{
			m_builder.setContentTitle(title);
			return this;
		}
		
		public Builder setContentText(CharSequence text)
		{
			m_builder.setContentText(text);
			return this;
		}
		
		public Builder setAutoCancel(boolean autoCancel)
		{
			m_builder.setAutoCancel(autoCancel);
			return this;
		}
		
		public Builder setContentIntent(PendingIntent intent)
		{
			m_builder.setContentIntent(intent);
			return this;
		}
		
		public Notification build()
		{
			// Needs API 16 for build(), unlike the support class.
			return m_builder.build();
		}
	}
}
