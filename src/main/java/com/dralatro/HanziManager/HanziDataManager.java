/*
 * Reads hanzi data from another app's content provider and tracks whether that data is ready.
 * updateCheck first requires the provider's app to be installed, then reads the data version; if
 * none is readable it starts a worker thread that polls every two seconds until a version appears
 * or it gives up, then reports to the listener and shows a toast. The first version read is kept
 * in a static field, and getDataState and isDataChange compare later reads against it. The query
 * methods build content URIs from HanziCfg and SQL selections, quote string values through
 * escapeSql, and map cursor rows into result objects.
 */
package com.dralatro.HanziManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.dralatro.chineseStudy.HzBihuaUtil;

import java.util.ArrayList;

/**
 * All members are static, so the sync flag, dialog and baseline version are shared by every caller
 * in the process.
 */
public class HanziDataManager 
{
	
	/**同步错误提醒回调*/
	public interface UpdateListener
	{
		/**同步结束回调，参数true为无同步错误，false为有同步错误*/
		public void updataFinish(boolean succcess);
	}
	/**同步主线程handler*/
	private static Handler handler = new Handler();
	
	/**启动时记录的数据版本*/
	private static volatile String version = null;
	/**同步线程标志*/
	private static volatile boolean isThreadAlive = false;
	/**同步数据进度框*/
	private static volatile ProgressDialog pg = null;
	
	/**同步数据*/
	public static synchronized void updateCheck(final Context context,final UpdateListener listener,boolean needShowDialog)
	{
		// Starts false, so it stays false when getPackageInfo throws NameNotFoundException for a
		// package that is not installed.
		boolean isDataAnalyisExist = false;
		try {
			if(context.getPackageManager().getPackageInfo("com.dralatro.hanzidataanalysis", 0) != null)
			{
				isDataAnalyisExist = true;
			}
			else {
				isDataAnalyisExist = false;
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		if(!isDataAnalyisExist)
		{
			showToast(context, "请安装汉字数据解析应用!!!");
			if(listener != null)
			{
				listener.updataFinish(false);
			}
			return;
		}
		// A readable version means the data is already there, so success is reported at once and
		// no thread starts; this read also sets the baseline for getDataState and isDataChange.
		version = getVersion(context);
		if(version != null)
		{
			if(listener != null)
			{
				listener.updataFinish(true);
			}
			return;
		}
		try 
		{
			// One dialog is kept in pg and shown again on later calls; stopCheckThread dismisses
			// it and clears pg.
			if(needShowDialog)
			{
				if(pg == null)
				{
					pg = ProgressDialog.show(context, "请稍后", "正在同步数据", true, false);
				}
				else 
				{
					pg.show();
				}
			}
			// Set before the thread starts so its loop runs; stopCheckThread clears it to end the
			// loop.
			isThreadAlive = true;
			Thread downThread = new Thread(new Runnable()
			{
				@Override
				public void run() {
					// Counts failed polls: the 11th null read makes times 11, which stops the
					// check and reports failure, so giving up takes about 11 polls two seconds
					// apart.
					int times = 0;
					while(isThreadAlive)
					{
						try 
						{
							version = getVersion(context);
							if(version == null)
							{
								times++;
								if(times > 10)
								{
									stopCheckThread(); 
									showToast(context, "数据同步失败!!!");
									if(listener != null)
									{
										// The listener runs on this worker thread; only the toast
										// is posted to the handler.
										listener.updataFinish(false);
									}
								}
								// After giving up, the loop still sleeps once more before it sees
								// isThreadAlive as false and exits.
								Thread.sleep(2000l);
							}
							else 
							{
								stopCheckThread(); 
								showToast(context, "数据同步完成!!!");
								if(listener != null)
								{
									listener.updataFinish(true);
								}
								break;
							}
						} catch (InterruptedException e) {
							// An interrupt is only printed, and polling goes on while
							// isThreadAlive is true.
							e.printStackTrace();
						}
					}
				}
			});
			downThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**返回当前数据状态参数：0为正常获取数据，1为无法获取到数据，2为数据已更改，但未重新启动App*/
	public static int getDataState(Context context)
	{
		// 0 unless one of the cases below applies.
		int result = 0;
		// Data counts as reachable while a sync thread is polling, even before any version can be
		// read.
		if(isThreadAlive || getVersion(context) != null)
		{
			// Takes the first readable version as the baseline if updateCheck has not set one.
			if(version == null)
			{
				version = getVersion(context);
			}
			// Each getVersion call is a new provider query. The comparison is lexical and ignores
			// case, so a current version "1.2" against a baseline "1.1" gives state 2, and an
			// equal version gives 0.
			if(getVersion(context) != null && getVersion(context).compareToIgnoreCase(version) > 0)
			{
				result = 2;
			}
		}
		else 
		{
			// Neither a polling thread nor a readable version.
			result = 1;
		}
		return result;
	}
	/**数据是否已更新，无法获取到数据时也返回true*/
	public static boolean isDataChange(Context context)
	{
		// Same tests as getDataState, but states 1 and 2 map to true and state 0 to false.
		boolean result = false;
		if(isThreadAlive || getVersion(context) != null)
		{
			if(version == null)
			{
				version = getVersion(context);
			}
			if(getVersion(context) != null && getVersion(context).compareToIgnoreCase(version) > 0)
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**停止数据同步*/
	public static synchronized void stopCheckThread()
	{
		// Holds the class lock that updateCheck also takes, so clearing the dialog and flag never
		// overlaps the start of a new check.
		if(pg != null)
		{
			pg.dismiss();
			pg = null;
		}
		isThreadAlive = false;
	}
	
	/**显示toast*/
	private static void showToast(final Context context,final String str)
	{
		// Posting to the static handler lets the worker thread show a toast on the handler's
		// looper thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, str, Toast.LENGTH_LONG).show();;
			}
		});
	}
	
	/**转义SQL字符串常量中的单引号*/
	private static String escapeSql(String value)
	{
		// Doubles each single quote so the value stays inside one '...' literal, e.g. O'k becomes
		// O''k.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**获取当前数据版本*/
	public static String getVersion(Context context){
		// This local shadows the static baseline, so reading the version never changes it.
		String version = null;
		Uri sUri = Uri.parse(HanziCfg.SCHEME + HanziCfg.AUTHORITY + '/' + HanziCfg.PATH_VERSION);
    	// A null cursor or no matching row leaves the result null.
    	Cursor cursor = context.getContentResolver().query(sUri, null, HanziCfg.CONFIGNAME + " = '"+ HanziCfg.DATAVERSIONS + "'", null, null);
    	if(cursor != null && cursor.moveToNext())
    	{
    		// Only the first matching row is read.
    		version = cursor.getString(cursor.getColumnIndex(HanziCfg.CONFIGVALUE));
    	}
    	if(cursor != null)
		{
			cursor.close();
		}
    	return version;
	}
	
	/**获取某个年级所有汉字的资源数据*/
	public static ArrayList<HanziIndexRes> getResWordList(Context context,String gride,String sortOrder )
	{
		ArrayList<HanziIndexRes> hanziList = new ArrayList<HanziIndexRes>();
		Uri sUri = Uri.parse(HanziCfg.SCHEME + HanziCfg.AUTHORITY + '/' + HanziCfg.PATH_WORDRES);
		// A null grade leaves the selection null, so rows of all grades are listed.
		String selection=null;
		if (gride != null) {
			selection = HanziCfg.GRADE + " = '" + escapeSql(gride)+"'";
		}
		
		Cursor cursor = context.getContentResolver().query(sUri, new String[]{HanziCfg.ID,HanziCfg.WORD,HanziCfg.SPELL}, selection, null, sortOrder);
		// A null cursor gives null, while a query with no rows gives an empty list.
		if(cursor == null)
    	{
    		hanziList = null;
    	}
		else
		{
	        // Both start empty, so the first row is kept unless its word and spell are both empty.
	        String wordRem = "";
	        String spellRem = "";
	    	while(cursor != null && cursor.moveToNext())
	    	{
	    		String wordCur = cursor.getString(cursor.getColumnIndex(HanziCfg.WORD));
            	String spellCur = cursor.getString(cursor.getColumnIndex(HanziCfg.SPELL));
                // Only back-to-back repeats are dropped, so the result depends on sortOrder: rows
                // (A,a), (A,a), (B,b), (A,a) give three entries.
                if (wordCur.equals(wordRem) && spellCur.equals(spellRem)) {
                    // ignore repeat word
                    continue;
                }
	    		HanziIndexRes res = new HanziIndexRes();
	    		res.setId(cursor.getInt(cursor.getColumnIndex(HanziCfg.ID)));
	    	
	    		res.setWord(wordCur);
	    		res.setSpell(spellCur);
	    		hanziList.add(res);
            	
                // Record this word and its Spell
                wordRem = wordCur;
	    		spellRem = spellCur;
	    	}
	    	if(cursor != null)
			{
				cursor.close();
			}
		}
		return hanziList;
	}
	
	/**获取年级信息*/
	public static GradeInfo getGrideInfo(Context context)
	{
		// Stays null unless the grade query returns a cursor.
		GradeInfo gradeInfo = null;
		GradeInfo result = new GradeInfo();
		ArrayList<String> grideStrs = new ArrayList<String>();
		
		Uri sUri = Uri.parse(HanziCfg.SCHEME + HanziCfg.AUTHORITY + '/' + HanziCfg.PATH_WORDRES);
		// A condition that is always true is followed by a GROUP BY clause, giving one row per
		// distinct GRADE, ordered by ID.
		Cursor cursor = context.getContentResolver().query(sUri, new String[]{HanziCfg.GRADE}, "(0==0) group by GRADE", null, HanziCfg.ID);
		if(cursor != null)
		{
			while(cursor != null && cursor.moveToNext())
			{
				// Column 0 is the only projected column, GRADE.
				grideStrs.add(cursor.getString(0));
			}
			if(cursor != null)
			{
				cursor.close();
			}
	    	
	    	result.hanziNumberOfEachGrade = new int[grideStrs.size()];
	    	result.startIndexOfEachGrade = new int[grideStrs.size()];
	    	// Example: grades "1" and "2" with 30 and 25 rows give start indexes {0, 30}, counts
	    	// {30, 25} and numberOfHanzi 55.
	    	for(int index = 0;index < grideStrs.size();index++)
	    	{
	    		// A grade starts where the words of the grades before it end.
	    		result.startIndexOfEachGrade[index] = result.numberOfHanzi;
	    		// count(*) counts every row of the grade, including the back-to-back repeats that
	    		// getResWordList skips.
	    		cursor = context.getContentResolver().query(sUri, new String[]{"count(*)"}, HanziCfg.GRADE + " = '" + escapeSql(grideStrs.get(index)) + "'", null, null);
	    		// A missing cursor or row counts as 0, so the next grade starts at the same index.
	    		int gradeCount = 0;
	    		if(cursor != null && cursor.moveToNext())
	    		{
	    			gradeCount = cursor.getInt(0);
	    		}
	    		if(cursor != null)
	    		{
	    			cursor.close();
	    		}
	    		result.hanziNumberOfEachGrade[index] = gradeCount;
	    		result.numberOfHanzi += gradeCount;
	    	}
	    	// With no grades, every array is empty and both totals stay 0.
	    	result.numberOfGrade = grideStrs.size();
	    	result.hanziGradeStr = grideStrs.toArray(new String[result.numberOfGrade]);
	    	gradeInfo = result;
		}
		// Null only when the grade query gives no cursor.
		return gradeInfo;
	}
	
	/**根据一系列汉字获取相关资源
	 * @param context
	 * @param words 汉字数组
	 * @return 汉字资源数据列表
	 */
	public static ArrayList<HanziResource> getWordMessageByWords(Context context,
            ArrayList<String> words, String[] grades) {
        // Null words give an empty list; otherwise rows come back sorted by WORD.
        ArrayList<HanziResource> res = new ArrayList<HanziResource>();
        if (words != null) {
            res = getWordMessageByWords(context, words, grades, HanziCfg.WORD);
        }
        return res;
    }

    public static ArrayList<HanziResource> getWordMessageByWords(Context context,
            ArrayList<String> words, String[] grades, String sortOrder) {
        ArrayList<HanziResource> res = new ArrayList<HanziResource>();
		if (words != null) {
			// Example: words 人 and 口 with grades {"1"} give WORD in ('人','口' ) and GRADE in ('1').
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append(HanziCfg.WORD);
			stringBuffer.append(" in (");
			for (int i = 0; i < words.size(); i++) {
				if (i != 0) {
					stringBuffer.append(",");
				}
				stringBuffer.append("'");
				stringBuffer.append(escapeSql(words.get(i)));
				stringBuffer.append("'");
			}
			stringBuffer.append(" )");
			// A null or empty grades array adds no grade filter.
			if (grades != null && grades.length > 0) {
			    stringBuffer.append(" and ");
	            stringBuffer.append(HanziCfg.GRADE);
	            stringBuffer.append(" in (");                      
	            for (int i = 0; i < grades.length; i++) {
	                stringBuffer.append("'");
	                stringBuffer.append(escapeSql(grades[i]));
	                stringBuffer.append("'");
	                if (i != (grades.length - 1)) {
	                    stringBuffer.append(",");
	                }
	            }
	            stringBuffer.append(")");                   
			}
			// Can be null when the provider returns no cursor, which replaces the empty list.
			res = getWordMessage(context, stringBuffer.toString(), sortOrder);
		}
        return res;
    }
	
	/**根据相应汉字名和拼音获取汉字资源列表
	 * @param context
	 * @param word 汉字
	 * @param spell 汉字的拼音
	 * @return 汉字资源列表
	 */
	public static ArrayList<HanziResource> getWordMessageByWordAndSpell(Context context,
            String word, String spell, String[] grades) {
		ArrayList<HanziResource> res = new ArrayList<HanziResource>();
        // With both word and spell null, no query runs and the list is empty; otherwise the rows
        // are unsorted.
        if (word != null || spell != null) {
            res = getWordMessageByWordAndSpell(context, word, spell, grades, null);
        }
		return res;
	}

    public static ArrayList<HanziResource> getWordMessageByWordAndSpell(Context context,
            String word, String spell, String[] grades, String sortOrder) {
        ArrayList<HanziResource> res = new ArrayList<HanziResource>();
        if (word != null || spell != null) {
            StringBuffer stringBuffer = new StringBuffer();
            if (word != null) {
                stringBuffer.append(HanziCfg.WORD);
                stringBuffer.append(" = '");
                stringBuffer.append(escapeSql(word));
                stringBuffer.append("'");
            }
            if (spell != null) {
                // Adds "and" only when a word test came first.
                if (stringBuffer.length() > 0) {
                    stringBuffer.append(" and ");
                }
                stringBuffer.append(HanziCfg.SPELL);
                stringBuffer.append(" = '");
                stringBuffer.append(escapeSql(spell));
                stringBuffer.append("'");
            }
            // Example: word 好 with no spell and grades {"1","2"} gives WORD = '好' and GRADE in
            // ('1','2').
            if (grades != null && grades.length > 0) {
                stringBuffer.append(" and ");
                stringBuffer.append(HanziCfg.GRADE);
                stringBuffer.append(" in (");
                for (int i = 0; i < grades.length; i++) {
                    stringBuffer.append("'");
                    stringBuffer.append(escapeSql(grades[i]));
                    stringBuffer.append("'");
                    if (i != (grades.length - 1)) {
                        stringBuffer.append(",");
                    }
                }
                stringBuffer.append(")");
            }
            res = getWordMessage(context, stringBuffer.toString(), sortOrder);
        }
        return res;
    }
	
	/**根据汉字在库中的id获取汉字的相关资源
	 * @param context
	 * @param id 汉字在库中的id
	 * @return
	 */
	public static HanziResource getWordMessageById(Context context,int id)
	{
		HanziResource resource = null;
		// A negative id returns null without a query; the int goes into the selection unquoted.
		if(id >= 0)
		{
			ArrayList<HanziResource> res = getWordMessage(context,HanziCfg.ID + " = " + id, null);
			if(res != null && res.size() > 0)
			{
				// Only the first matching row is used.
				resource = res.get(0);
			}
		}
		return resource;
	}
	
	/**自定义查询
	 * @param context
	 * @param selection
	 * @param sortOrder
	 * @return 相应的查询结果，对于多个结果的查询，需自行进行数据分离
	 */
	public static ArrayList<HanziResource> getWordMessage(Context context,String selection,String sortOrder)
	{
		// Stays null when the query gives no cursor; otherwise the list may be empty.
		ArrayList<HanziResource> list = null;
		
		ArrayList<HanziResource> hanziList = new ArrayList<HanziResource>();
		Uri sUri = Uri.parse(HanziCfg.SCHEME + HanziCfg.AUTHORITY + '/' + HanziCfg.PATH_WORDRES);
		// The selection goes in as raw SQL, so callers must quote and escape its values
		// themselves; all columns are fetched.
		Cursor cursor = context.getContentResolver().query(sUri, null, selection, null, sortOrder);
		if(cursor != null)
		{
			while(cursor != null && cursor.moveToNext())
	    	{
	    		HanziResource res = new HanziResource();
	    		res.setId(cursor.getInt(cursor.getColumnIndex(HanziCfg.ID)));
	    		res.setWord(cursor.getString(cursor.getColumnIndex(HanziCfg.WORD)));
	    		res.setSpell(cursor.getString(cursor.getColumnIndex(HanziCfg.SPELL)));
	    		res.setPindu(cursor.getString(cursor.getColumnIndex(HanziCfg.PINDU)));
	    		res.setGrade(cursor.getString(cursor.getColumnIndex(HanziCfg.GRADE)));
	    		res.setStructPos(cursor.getString(cursor.getColumnIndex(HanziCfg.STRUCT)));
	    		res.setWubi(cursor.getString(cursor.getColumnIndex(HanziCfg.WUBI)));
	    		res.setStructRO(cursor.getString(cursor.getColumnIndex(HanziCfg.STRUCTRAD)));
	    		res.setJiexing(cursor.getString(cursor.getColumnIndex(HanziCfg.JIEXING)));
	    		res.setStrokeNum(cursor.getInt(cursor.getColumnIndex(HanziCfg.STROKECOUNT)));
	    		res.setExplain(cursor.getString(cursor.getColumnIndex(HanziCfg.EXPLAIN)));
	    		res.setWordStone(cursor.getString(cursor.getColumnIndex(HanziCfg.WORDSTONE)));
	    		res.setSentence(cursor.getString(cursor.getColumnIndex(HanziCfg.SENTENCE)));
	    		res.setSoundId(cursor.getInt(cursor.getColumnIndex(HanziCfg.SOUNDID)));
	    		res.setPinduId(cursor.getInt(cursor.getColumnIndex(HanziCfg.PINDUID)));
	    		res.setStrokeId(cursor.getInt(cursor.getColumnIndex(HanziCfg.STROKEID)));
	    		res.setRemark(cursor.getString(cursor.getColumnIndex(HanziCfg.REMARK)));
	    		// CODENUM is read only when the cursor has that column; otherwise codeNum keeps
	    		// its default of 0.
	    		if (cursor.getColumnIndex(HanziCfg.CODENUM) > -1) {
                    res.setCodeNum(cursor.getInt(cursor.getColumnIndex(HanziCfg.CODENUM)));
                }
	    		hanziList.add(res);
	    	}
			if(cursor != null)
			{
				cursor.close();
			}
			list = hanziList;
		}
		return list;
	}
	
	/**获取汉字发音或批注音
	 * @param context
	 * @param soundId 声音所在库的id
	 * @param soundtype 声音类型，0代表汉字发音，其他值代表批注音
	 * @return 声音部分的byte数组
	 */
	public static byte[] getSound(Context context,int soundId,int soundtype)
	{
		byte[] sound = null;
		// A negative id returns null without a query.
		if(soundId >= 0)
		{
			Uri sUri;
			// Type 0 reads the sound table and any other type reads the pindu table; both keep the
			// bytes in the SOUND column.
			if(soundtype == 0)
			{
				sUri = Uri.parse(HanziCfg.SCHEME + HanziCfg.AUTHORITY + '/' + HanziCfg.PATH_SOUND);
			}
			else
			{
				sUri = Uri.parse(HanziCfg.SCHEME + HanziCfg.AUTHORITY + '/' + HanziCfg.PATH_PINDU);
			}
			Cursor cursor = context.getContentResolver().query(sUri, null, HanziCfg.ID + " = " + soundId, null, null);
	    	if(cursor != null && cursor.moveToNext())
	    	{
	    		// Only the first matching row is read.
	    		sound = cursor.getBlob(cursor.getColumnIndex(HanziCfg.SOUND));
	    	}
	    	if(cursor != null)
			{
				cursor.close();
			}
		}
		return sound;
	}
	
	/**获取笔划
	 * @param context
	 * @param strokeId 笔划渲染文件所存表的id
	 * @return 笔划渲染数据
	 */
	public static byte[] getStroke(Context context,int strokeId)
	{
		byte[] stroke = null;
		if(strokeId >= 0)
		{
			Uri sUri = Uri.parse(HanziCfg.SCHEME + HanziCfg.AUTHORITY + '/' + HanziCfg.PATH_STOKE);
			Cursor cursor = context.getContentResolver().query(sUri, null, HanziCfg.ID + " = " + strokeId, null, null);
	    	if(cursor != null && cursor.moveToNext())
	    	{
	    		stroke = cursor.getBlob(cursor.getColumnIndex(HanziCfg.STROKE));
	    	}
	    	if(cursor != null)
			{
				cursor.close();
			}
		}
		return stroke;
	}
	
	/**按笔划名称获取笔划
	 * @param context
	 * @param strokeName 笔划名称
	 * @return 笔划渲染数据
	 */
	public static byte[] getStroke(Context context,String strokeName)
	{
		byte[] stroke = null;
		if(strokeName != null)
		{
			Uri sUri = Uri.parse(HanziCfg.SCHEME + HanziCfg.AUTHORITY + '/' + HanziCfg.PATH_STOKE);
			// Rows are matched on the stroke table's name column, with the name quoted and
			// escaped.
			Cursor cursor = context.getContentResolver().query(sUri, null, HanziCfg.STROKENAME_STKTB + " = '" + escapeSql(strokeName) + "'", null, null);
	    	if(cursor == null)
	    	{
	    		return stroke;
	    	}
	    	if(cursor != null && cursor.moveToNext())
	    	{
	    		stroke = cursor.getBlob(cursor.getColumnIndex(HanziCfg.STROKE));
	    	}
	    	if(cursor != null)
			{
				cursor.close();
			}
		}
		return stroke;
	}
	

	
	/**将渲染数据转为笔顺编码如"4114"
	 * @param stroke 笔划渲染数据
	 * @return
	 */
	public static String getStrokes(byte[] stroke) {
		String strokeCode = "";
		int strokeNum;
		char[] cStrokes;
		
		// stroke count: 4 bytes at offset 16
		strokeNum = HzBihuaUtil.hzbhReadBufferToNum(stroke, 16, 4);
		// Each stroke record starts with a 1-byte type, followed by a 2-byte point count.
		int strokeTypeLen = 1;
		int strokeNoPoints = 2;
		
		cStrokes = new char[strokeNum];
		
		// first stroke record starts at offset 24
		int curPos = 24;
		
		for (int j = 0; j < strokeNum; j++) 
		{
			// The type byte at the start of each record becomes one character of the code.
			cStrokes[j] = convertStroke(stroke[curPos]);

   	        int noPoints = HzBihuaUtil.hzbhReadBufferToNum(stroke, curPos + strokeTypeLen, strokeNoPoints);
	        // Skips the whole record, 2 bytes per point plus 6 more; e.g. a record at 24 with 3
	        // points puts the next one at 36.
	        curPos += noPoints * 2 + 4 + 2;
		}
		// A stroke count of 0 gives an empty string.
		strokeCode = new String(cStrokes);
		return strokeCode;
	}
	
	/**转码
	 * @param type
	 * @return
	 */
	private static char convertStroke(byte type) {
		char ret = 0x00;
		// Types 0x0A to 0x20 become letters counted from 'a', so 0x0A gives 'a' and 0x20 gives
		// 'w'.
		if (0x0A <= type && type <= 0x20) 
		{
			// 0x1E is folded onto 0x1C, so both give 's'.
			type = (type == 0x1E ? 0x1C : type);
			ret = (char)(type + 0x61 - 0x0A);
		}
		else if (0x01 <= type && type <= 0x09) 
		{
			// Types 1 to 9 give the digits '1' to '9'.
			ret = (char) (type + 0x30);
		}
		else
		{
			// Any other value, including 0 and bytes of 0x80 or more (negative in Java), gives
			// '1'.
			ret = 0x31;
		}
		return ret;
	}
	
	/**获取声音笔划对应关系信息
	 * @param context
	 * @return
	 */
	public static ArrayList<HanziStrokeSoundInfo> getStrokeSoundInfo(Context context)
	{
		// Stays null when the query gives no cursor; all rows are read, with no filter or order.
		ArrayList<HanziStrokeSoundInfo> list = null;
		
		ArrayList<HanziStrokeSoundInfo> infoList = new ArrayList<HanziStrokeSoundInfo>();
		Uri sUri = Uri.parse(HanziCfg.SCHEME + HanziCfg.AUTHORITY + '/' + HanziCfg.PATH_SSINFO);
		Cursor cursor = context.getContentResolver().query(sUri, null, null, null, null);
		if(cursor != null)
		{
			while(cursor != null && cursor.moveToNext())
	    	{
				HanziStrokeSoundInfo info = new HanziStrokeSoundInfo();
	    		info.setStrokeName(cursor.getString(cursor.getColumnIndex(HanziCfg.STROKENAME_STDTB)));
	    		info.setStrokeEncoding(cursor.getInt(cursor.getColumnIndex(HanziCfg.STROKEENCODING)));
	    		info.setStrokeSoundId(cursor.getInt(cursor.getColumnIndex(HanziCfg.STROKESOUNDID_STDTB)));
	    		info.setStrokeSoundName(cursor.getString(cursor.getColumnIndex(HanziCfg.STROKESOUNDNAME_STDTB)));
	    		infoList.add(info);
	    	}
			if(cursor != null)
			{
				cursor.close();
			}
			list = infoList;
		}
		return list;
	}
	
	/**获取声音笔划对应关系信息,多音笔划，取第一个
	 * @param context
	 * @param StokeEncoding
	 * @return
	 */
	public static HanziStrokeSoundInfo getStrokeSoundInfo(Context context,int StokeEncoding)
	{
		HanziStrokeSoundInfo info = null;
		
		// If a cursor comes back but no row matches, the caller gets this object with unset fields
		// instead of null.
		HanziStrokeSoundInfo result = new HanziStrokeSoundInfo();
		Uri sUri = Uri.parse(HanziCfg.SCHEME + HanziCfg.AUTHORITY + '/' + HanziCfg.PATH_SSINFO);
		Cursor cursor = context.getContentResolver().query(sUri, null, HanziCfg.STROKEENCODING + " = " + StokeEncoding, null, null);
		if(cursor != null)
		{
			// When several rows share one encoding, only the first is read.
			if(cursor != null && cursor.moveToNext())
	    	{
				result.setStrokeName(cursor.getString(cursor.getColumnIndex(HanziCfg.STROKENAME_STDTB)));
				result.setStrokeEncoding(cursor.getInt(cursor.getColumnIndex(HanziCfg.STROKEENCODING)));
				result.setStrokeSoundId(cursor.getInt(cursor.getColumnIndex(HanziCfg.STROKESOUNDID_STDTB)));
				result.setStrokeSoundName(cursor.getString(cursor.getColumnIndex(HanziCfg.STROKESOUNDNAME_STDTB)));
	    	}
			if(cursor != null)
			{
				cursor.close();
			}
			info = result;
		}
		return info;
	}	
}
