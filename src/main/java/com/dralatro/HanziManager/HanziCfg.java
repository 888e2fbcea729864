/*
 * Names the content provider authority, tables and columns as string and int constants, which
 * HanziDataManager joins into content URIs and SQL selection strings. A URI is SCHEME, then
 * AUTHORITY, then '/' and a PATH_ value.
 */
package com.dralatro.HanziManager;

public class HanziCfg {
	public static final String SCHEME = "content://";
	/**
	 * Same string as the package name that HanziDataManager looks up through the package manager
	 * before it syncs.
	 */
	public static final String AUTHORITY = "com.dralatro.hanzidataanalysis";
	
	/**配置表*/
	public static final String PATH_VERSION = "HanziConfig";
	/**
	 * Value of CONFIGNAME on the config row whose CONFIGVALUE holds the data version.
	 */
	public static final String DATAVERSIONS = "dataVersions";
	/**
	 * The GET_ codes are distinct values from 1 to 6; INVALIDVALUE is -1, outside that range.
	 */
	public static final int GET_PINDU = 4;
	public static final int GET_STORKE = 5;
	public static final int GET_SSINFO = 6;
	public static final int GET_VERSION = 1;
	public static final int GET_WORDRES = 2;
	public static final int GET_SOUND = 3;
	public static final int INVALIDVALUE = -1;
	
	/**资源数据所存储的表名*/
	public static final  String PATH_WORDRES = "HanziData";
	/**汉字发音所存储的表名*/
	public static final String PATH_SOUND = "HanziSound";
	/**批注音所存储的表名*/
	public static final String PATH_PINDU = "HanziPindu";
	/**笔划渲染文件所存储的表名*/
	public static final String PATH_STOKE = "HanziStroke";
	/**笔画和笔画声音对应关系所存储的表名*/
	public static final String PATH_SSINFO = "HanziStrokeSound";
	
	/**各数据表的表名*/
	public static final String HANZICONFIG = "HanziConfig";
	public static final String HANZIDATA = "HanziData";
	public static final String HANZISOUND = "HanziSound";
	public static final String HANZIPINDU = "HanziPindu";
	public static final String HANZISTROKE = "HanziStroke";
	public static final String HANZISTROKESOUND = "HanziStrokeSound";
	
	/**汉字声音所存表的列名以及汉字信息所存表的所有列名*/
	public static final String ID = "ID";
	public static final String GRADE = "GRADE";
	public static final String WORD = "WORD";
	public static final String SPELL = "SPELL";
	public static final String SOUNDNAME = "SOUNDNAME";
	public static final String SOUND = "SOUND";
	public static final String PINDU = "PINDU";
	public static final  String STROKE = "STROKE";
	
	/**配置表列名以及汉字信息列名*/
	public static final String CONFIGNAME = "CONFIGNAME";
	public static final String CONFIGVALUE = "CONFIGVALUE";
	public static final String STRUCT = "STRUCT";
	public static final String WUBI = "WUBI";
	public static final String STRUCTRAD = "STRUCTRAD";
	public static final String JIEXING = "JIEXING";
	public static final String STROKECOUNT = "STROKECOUNT";
	public static final String EXPLAIN = "EXPLAIN";
	public static final String WORDSTONE = "WORDSTONE";
	public static final String SENTENCE = "SENTENCE";
	public static final String SOUNDID = "SOUNDID";
	public static final String PINDUID="PINDUID";
	public static final String STROKEID = "STROKEID";
	public static final String REMARK = "REMARK";
	public static final String CODENUM = "CODENUM";
	
	/**
	 * Shares its string with STROKENAME_STDTB and STROKENAME, so respelling one constant leaves
	 * the others unchanged.
	 */
	public static final String STROKENAME_STKTB = "STROKENAME";
	
	/**声音笔画对应关系所存表的所有列名*/
	public static final String STROKENAME_STDTB = "STROKENAME";
	public static final String STROKESOUNDNAME_STDTB = "STROKESOUNDNAME";
	public static final String STROKESOUNDID_STDTB = "STROKESOUNDID";
	/**
	 * Same string as SOUNDNAME.
	 */
	public static final String SOUNDNAME_SNDTB = "SOUNDNAME";
	public static final String STROKEENCODING = "STROKEENCODING";
	public static final String STROKENAME="STROKENAME";
}
