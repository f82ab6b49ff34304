/*
 * Empty lifecycle hooks: pause, resume and destroy calls do nothing.
 */
package com.fenvalia.engine.jni;

public class CPJNIAd {
	public void onDestroy()
	{
	}
	public void onPause()
	{
	}
	public void onResume()
	{
	}	
}
