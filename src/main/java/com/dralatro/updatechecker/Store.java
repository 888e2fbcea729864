package com.dralatro.updatechecker;

/**
 * Where an update comes from: DRALATRO downloads the APK inside the app, any other store opens
 * the market page.
 */
public enum Store {
	DRALATRO
}
