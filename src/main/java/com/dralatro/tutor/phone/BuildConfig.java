package com.dralatro.tutor.phone;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
