package com.dralatro.widget;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowNativeTypeface;

import java.io.IOException;

/**
 * Typeface.createFromAsset under legacy graphics looks first in the framework's asset folder,
 * which android-all lacks, and throws for every font. This one finds the font through the app's
 * AssetManager, and still throws when the asset is missing. Set for all tests in
 * robolectric.properties, so every test runs in one sandbox.
 */
@Implements(value = Typeface.class, shadowPicker = ShadowAssetTypeface.Picker.class)
public class ShadowAssetTypeface extends ShadowLegacyTypeface {
	/** Under native graphics (the start) Robolectric's own native Typeface stays. */
	public static class Picker extends GraphicsShadowPicker<Object> {
		public Picker() {
			super(ShadowAssetTypeface.class, ShadowNativeTypeface.class);
		}
	}

	@Implementation
	protected static Typeface createFromAsset(AssetManager mgr, String path) {
		try {
			mgr.open(path).close();
		} catch (IOException e) {
			throw new RuntimeException("Font asset not found " + path);
		}
		return createUnderlyingTypeface(path, Typeface.NORMAL);
	}
}
