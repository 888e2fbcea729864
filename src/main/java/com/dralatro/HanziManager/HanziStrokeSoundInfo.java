package com.dralatro.HanziManager;

/**
 * One row of the HanziStrokeSound table: a stroke's name and type code, and the id and name of its
 * sound in HanziSound.
 */
public class HanziStrokeSoundInfo {

	private String strokeName;
	private int strokeEncoding;
	private int strokeSoundId;
	private String strokeSoundName;

	public void setStrokeName(String strokeName) {
		this.strokeName = strokeName;
	}
	public String getStrokeName() {
		return strokeName;
	}
	public void setStrokeEncoding(int strokeEncoding) {
		this.strokeEncoding = strokeEncoding;
	}
	public int getStrokeEncoding() {
		return strokeEncoding;
	}
	public void setStrokeSoundId(int strokeSoundId) {
		this.strokeSoundId = strokeSoundId;
	}
	public int getStrokeSoundId() {
		return strokeSoundId;
	}
	public void setStrokeSoundName(String strokeSoundName) {
		this.strokeSoundName = strokeSoundName;
	}
	public String getStrokeSoundName() {
		return strokeSoundName;
	}
}
