package com.dralatro.note;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * Note layer of one content page: the marks written over the page. They belong to the page that
 * is shown, so a page switch drops them, and exit closes the layer.
 */
public class Note {
	public enum PerformType {
		PerformNoteSwitching
	}

	private ArrayList<Path> mMarks = new ArrayList<Path>();

	public void perform(PerformType type) {
		if (type == PerformType.PerformNoteSwitching) {
			mMarks.clear();
		}
	}

	public void exit() {
		mMarks.clear();
	}
}
