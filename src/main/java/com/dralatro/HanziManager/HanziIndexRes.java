package com.dralatro.HanziManager;

/**
 * Id, character and pinyin of one HanziData row, as getResWordList lists a grade's words.
 */
public class HanziIndexRes {

	/**汉字id*/
	private int id;
	/**汉字*/
	private String word;
	/**汉字发音*/
	private String spell;

	public void setId(int id) {
		this.id = id;
	}
	public void setWord(String word) {
		this.word = word;
	}
	public void setSpell(String spell) {
		this.spell = spell;
	}
	public String getSpell() {
		return spell;
	}
}
