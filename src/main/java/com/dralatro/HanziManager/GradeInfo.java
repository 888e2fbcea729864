/*
 * Describes how one flat list of hanzi splits into grades, giving each grade's start offset and
 * count; the getters index the arrays directly, so an out-of-range grade throws.
 */
package com.dralatro.HanziManager;

public class GradeInfo {
	/**所有汉字的年级，eg:1,1,2,2,3,3,4,4,5,5,6,6*/
	public String[] hanziGradeStr;
	/**对应每个年级的起始位置下标*/
	public int[] startIndexOfEachGrade;
	/**对应每个年级的汉字数目*/
	public int[] hanziNumberOfEachGrade;
	/**总的年级数目*/
	public int numberOfGrade;
	/**总的汉字数目*/
	public int numberOfHanzi;
	
	public int getStartIndexOfGrade(int currentGrade) {
		return startIndexOfEachGrade[currentGrade];
	}
	
	public int getHanziNumberOfGrade(int currentGrade) {
		return hanziNumberOfEachGrade[currentGrade];
	}
}
