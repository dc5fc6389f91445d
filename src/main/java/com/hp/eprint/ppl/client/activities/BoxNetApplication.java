/*
 * Keeps one lazily built BoxNetApplication and a Context in static fields.
 */
package com.hp.eprint.ppl.client.activities;

import android.app.Application;
import android.content.Context;

public class BoxNetApplication extends Application
{
	private static Context mContext;

	private static BoxNetApplication mBoxNetApplication;

	public void setContext(Context context)
	{
		BoxNetApplication.mContext = context;
	}

	public static BoxNetApplication getInstance()
	{
		// First call builds it with new; later calls return that same object.
		if (mBoxNetApplication == null)
		{
			mBoxNetApplication = new BoxNetApplication();
		}
		return mBoxNetApplication;
	}
}
