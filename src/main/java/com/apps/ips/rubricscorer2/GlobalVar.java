/*
 * Holds two app-wide flags, ready and saved, on the Application object, where components can read
 * and set them.
 */
package com.apps.ips.rubricscorer2;

import android.app.Application;

public class GlobalVar extends Application{

	private boolean ready;
	private boolean saved;

	public boolean getReady() {
		return ready;
	}

	public boolean getSaved() {
		return saved;
	}

	public void setReady(Boolean b)
	{
		ready = b;
	}

	public void setSaved(Boolean b)
	{
		saved = b;
	}
}
