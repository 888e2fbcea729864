/*
 * Callback contract with three outcomes: a result object, an error object, or an invalid-token
 * signal.
 */
package com.android.volley.neitapi;

public interface APIListener {

	public void onResult(final Object response);
	
	public void onError(Object error);

	public void onTokenInValide();

}
