/*
 * Holds one row of the hanzi data table as plain fields with getters and setters, filled by
 * HanziDataManager.getWordMessage. The three getters that take a Context use the stored sound,
 * pindu and stroke ids to fetch binary data through HanziDataManager on every call; nothing is
 * cached.
 */
package com.dralatro.HanziManager;

import android.content.Context;

public class HanziResource {
	
	/**汉字id*/
	private int id;
	/**汉字*/
	private String word;
	/**汉字发音*/
	private String spell;
	/**汉字偏读*/
	private String pindu;
	/**汉字所属年级*/
	private String grade;
	/**汉字结构位置*/
	private String structPos;
	/**汉字结构相对位置*/
	private String structRO;
	/**汉字五笔编码*/
	private String wubi;
	/**汉字解形*/
	private String jiexing;
	/**汉字笔画数*/
	private int strokeNum;
	/**汉字释义*/
	private String explain;
	/**汉字口诀*/
	private String wordStone;
	
	/**汉字的示范句子*/
	private String sentence;
	/**汉字发音所在发音数据库的id*/
	private int soundId;
	/**汉字批注音所在批注音数据库的id*/
	private int pinduId;
	/**汉字笔划渲染数据所在笔划表的id*/
	private int strokeId;
	
	private String remark;
	
	/**
	 * Stays 0 when the queried rows have no CODENUM column.
	 */
	private int codeNum;
	
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setWord(String word) {
		this.word = word;
	}
	public String getWord() {
		return word;
	}
	public void setSpell(String spell) {
		this.spell = spell;
	}
	public String getSpell() {
		return spell;
	}
	public void setPindu(String pindu) {
		this.pindu = pindu;
	}
	public String getPindu() {
		return pindu;
	}
	public void setGrade(String grade) {
		this.grade = grade;
	}
	public String getGrade() {
		return grade;
	}
	public void setStructPos(String structPos) {
		this.structPos = structPos;
	}
	public String getStructPos() {
		return structPos;
	}
	public void setStructRO(String structRO) {
		this.structRO = structRO;
	}
	public String getStructRO() {
		return structRO;
	}
	public void setWubi(String wubi) {
		this.wubi = wubi;
	}
	public String getWubi() {
		return wubi;
	}
	public void setJiexing(String jiexing) {
		this.jiexing = jiexing;
	}
	public String getJiexing() {
		return jiexing;
	}
	
	public void setExplain(String explain) {
		this.explain = explain;
	}

	public String getExplain() {
		return explain;
	}

	public void setWordStone(String wordStone) {
		this.wordStone = wordStone;
	}

	public String getWordStone() {
		return wordStone;
	}

	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

	public String getSentence() {
		return sentence;
	}

	public void setSoundId(int soundId) {
		this.soundId = soundId;
	}

	public int getSoundId() {
		return soundId;
	}
	
	/**
	 * Queries the sound table on every call; an unset soundId is 0, which passes the non-negative
	 * check and is looked up as id 0.
	 */
	public byte[] getSound(Context context)
	{
		return HanziDataManager.getSound(context, soundId, 0);
	}

	public void setPinduId(int pinduId) {
		this.pinduId = pinduId;
	}

	public int getPinduId() {
		return pinduId;
	}
	
	/**
	 * Unlike getPindu(), which returns the text field, this fetches bytes from the pindu table
	 * using sound type 1.
	 */
	public byte[] getPindu(Context context)
	{
		return HanziDataManager.getSound(context, pinduId, 1);
	}

	public void setStrokeId(int strokeId) {
		this.strokeId = strokeId;
	}

	public int getStrokeId() {
		return strokeId;
	}
	
	/**
	 * Queries the stroke table by strokeId on every call; HanziDataManager.getStrokes can turn the
	 * returned bytes into a stroke-order code.
	 */
	public byte[] getStroke(Context context)
	{
		return HanziDataManager.getStroke(context, strokeId);
	}

	public void setStrokeNum(int strokeNum) {
		this.strokeNum = strokeNum;
	}

	public int getStrokeNum() {
		return strokeNum;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getRemark() {
		return remark;
	}
	public void setCodeNum(int codeNum) {
		this.codeNum = codeNum;
	}
	public int getCodeNum() {
		return codeNum;
	}
	
	
}
