package com.dralatro.HanziManager;

/**
 * Id, character and pinyin of one HanziData row, as getResWordList lists a grade's words; the
 * members are HanziResource's.
 */
public class HanziIndexRes extends HanziResource {
}
