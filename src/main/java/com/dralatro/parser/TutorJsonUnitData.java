/*
 * Mutable holder for one entry: a title, a numeric id, a clickable flag, four strings and two
 * indexes, all exposed through plain getters and setters. Every constructor but the empty one
 * funnels through init, so all fields are set in one place; arguments a constructor omits become
 * id 0, null strings and index -1. The no-argument constructor keeps the field defaults instead,
 * which are the same values with clickable false.
 */
package com.dralatro.parser;

public class TutorJsonUnitData{
	private String mTitle = null;
	private int mId = 0;
	private boolean mClickable = false;
	private String mMsv = null;
	private String mKeyps = null;
	private String mFtlSect = null;
	private String mFteSect = null;
	/**
	 * -1 marks an index as unset; constructors that take no indexes pass -1 explicitly.
	 */
	private int mFteIndex = -1;
	private int mFtlIndex = -1;
	
	
	public TutorJsonUnitData(){
		
	}
	public TutorJsonUnitData(int id, String title, boolean clickable, String msv, String keyps, String ftlsect, String ftesect){
		// Only this form sets an explicit id; every other constructor passes 0.
		init(id, title, clickable, msv, keyps, -1, -1, ftlsect, ftesect);
	}
	
	public TutorJsonUnitData(String title, String msv, String keyps, int ftlIndex, int fteIndex){
		// Index-based form: clickable is forced true and both sect strings stay null.
		init(0, title, true, msv, keyps, ftlIndex, fteIndex, null, null);
	}

	public TutorJsonUnitData(String title, String msv, String keyps, int ftlIndex, int fteIndex, String ftlsect, String ftesect){
		init(0, title, true, msv, keyps, ftlIndex, fteIndex, ftlsect, ftesect);
	}
	
	public TutorJsonUnitData(String title, String msv, String keyps, String ftlsect, String ftesect){
		init(0, title, true, msv, keyps, -1, -1, ftlsect, ftesect);
	}
	
	/**
	 * Sets only title and clickable; every string is null and both indexes are -1.
	 */
	public TutorJsonUnitData(String title, boolean clickable){
		init(0, title, clickable, null, null, -1, -1, null, null);
	}
	
	public TutorJsonUnitData(String title,  boolean clickable, String msv, String keyps, String ftlsect, String ftesect){
		init(0, title, clickable, msv, keyps, -1, -1, ftlsect, ftesect);
	}
	
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		mId = id;
	}
	public boolean isClickable() {
		return mClickable;
	}
	public void setClickable(boolean clickable) {
		mClickable = clickable;
	}
	public String getMsv() {
		return mMsv;
	}
	public void setMsv(String msv) {
		mMsv = msv;
	}
	public String getKeyps() {
		return mKeyps;
	}
	public void setKeyps(String keyps) {
		mKeyps = keyps;
	}
	public String getFtlSect() {
		return mFtlSect;
	}
	public void setFtlSect(String ftlSect) {
		mFtlSect = ftlSect;
	}
	public String getFteSect() {
		return mFteSect;
	}
	public void setFteSect(String fteSect) {
		mFteSect = fteSect;
	}
	public int getFteIndex() {
		return mFteIndex;
	}
	public void setFteIndex(int fteIndex) {
		mFteIndex = fteIndex;
	}
	public int getFtlIndex() {
		return mFtlIndex;
	}
	public void setFtlIndex(int ftlIndex) {
		mFtlIndex = ftlIndex;
	}
	
	/**
	 * Assigns every field, so a constructor calling it overwrites all defaults.
	 */
	private void init(int id, String title, boolean clickable, String msv, String keyps, int ftlIndex, int fteIndex, String ftlsect, String ftesect ){
		this.mId = id;
		this.mTitle = title;
		this.mClickable = clickable;
		this.mMsv = msv;
		this.mKeyps = keyps;
		this.mFtlIndex = ftlIndex;
		this.mFteIndex = fteIndex;
		this.mFtlSect = ftlsect;
		this.mFteSect = ftesect;
	}	
	
}
