/*
 * Checks that VolleyErrorHelper.getMessage maps each Volley error kind to a fixed Chinese message.
 * A timeout has its own text, server and auth failures share one, and a lost connection has
 * another. Anything not recognised, here a plain string, gets the unknown-error text. Robolectric
 * supplies the application Context the helper is given.
 */
package com.android.volley.neitapi;

import static org.junit.Assert.assertEquals;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolleyErrorHelperTest {

	@Test
	public void eachErrorKindHasItsMessage() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		assertEquals("连接超时", VolleyErrorHelper.getMessage(new TimeoutError(), c));
		assertEquals("服务器连接出错", VolleyErrorHelper.getMessage(new ServerError(), c));
		assertEquals("服务器连接出错", VolleyErrorHelper.getMessage(new AuthFailureError(), c));
		assertEquals("网络连接失败", VolleyErrorHelper.getMessage(new NoConnectionError(), c));
		assertEquals("未知错误", VolleyErrorHelper.getMessage("not an error", c));
	}
}
