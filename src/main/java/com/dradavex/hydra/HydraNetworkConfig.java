/*
 * Holds the log tag, context and GL surface that HydraNetwork copies when it is constructed.
 */
package com.dradavex.hydra;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** Configuration for network system
 */
public class HydraNetworkConfig {

	public String APP_TAG;
	public Context context;
	public GLSurfaceView surface;
	
}
