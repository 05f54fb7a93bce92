// Stand-in for the Chartboost SDK (not served by any registry): only the members this project calls.
package com.chartboost.sdk.Model;

/**
 * The error kinds a delegate is told about. The stand-in fills every request, so it reports
 * neither; each has one value so that a failure can still be handed to a delegate.
 */
public class CBError {

	public enum CBImpressionError {
		NO_AD_FOUND
	}

	public enum CBClickError {
		INTERNAL
	}
}
