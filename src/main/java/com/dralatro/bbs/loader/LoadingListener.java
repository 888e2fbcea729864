/*
 * Callback that receives a byte count reported during loading.
 */
package com.dralatro.bbs.loader;

public interface LoadingListener {
	void onloading(long readLen);
}
