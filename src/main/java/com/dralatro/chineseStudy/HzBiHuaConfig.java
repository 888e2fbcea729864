/*
 * Fixed offsets, scale and panel sizes for stroke drawing; the study area is the panel side times
 * the stroke scale.
 */
package com.dralatro.chineseStudy;

public class HzBiHuaConfig {

	public static final int STROKE_Y_OFFSET_DEFAULT = 22;
	public static final int STROKE_X_OFFSET_DEFAULT = 9;
	public static final int STROKE_SCALE_DEFAULT = 3;

	public static final int CHINESE_PANEL_WIDTH_HEIGHT = 272;
	public static final boolean IsHasTrain = false;

	/**
	 * 272 × 3 gives 816 pixels for both study width and height.
	 */
	public static final int Study_Width = (CHINESE_PANEL_WIDTH_HEIGHT * STROKE_SCALE_DEFAULT);
	public static final int Study_Height = (CHINESE_PANEL_WIDTH_HEIGHT * STROKE_SCALE_DEFAULT);
	public static final int Train_Width = 506;
	public static final int Train_Height = 432;

}
