/*
 * Runs a background search that fills a caller-supplied list with paths of files whose names end
 * in one of a set of suffixes, either from the MediaStore audio table or by walking directories
 * under two storage roots. setSearchParameter or startSearch must run before start, because start
 * clears the list and run reads the parsed suffixes and path queues. The worker thread reports the
 * running count through a Handler made in the constructor, so onSearchMsg runs on that thread's
 * looper. stopSearch sets a flag that the worker checks between files and directories, then waits
 * up to one second.
 */
package com.dralatro.tutor.phone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public abstract class SearchFiles implements Runnable  {
	private static final String TAG = "SearchFiles";
	private static final int SEARCH_MAX_ITEM_NUM_DEFAULT = 1024;
	/**
	 * Cap on collected paths; once mSearchFileTotal reaches it, dealOneFile stops adding and the
	 * directory walks stop.
	 */
	int SEARCH_MAX_ITEM_NUM = 1024;
	private static final int MSG_SEARCHING = 1;
	private static final int MSG_SEARCH_END = 2;

	private Context mContext;
	private ArrayList<String> mFilesArray;
	private String[] mFileSuffix;
	private boolean isSearchThreadStop;
	/**
	 * Directory work queue for the current root. SearchDir's filter appends subdirectories at the
	 * tail, so the walk is breadth-first.
	 */
	Queue<String> mSearchDirQueue;
	private Queue<String> mLocalSearchPath;
	private Queue<String> mSdSearchPath;
	private Thread mSearchThread;
	private Handler mMsgHandler;
	private int mSearchFileTotal;
	private int mSearchFileCurSendNUm;
	public OnCheckFileListener mOnCheckFileListener;
	
	public static enum SearchMsg{
		MSG_SEARCHING,
		MSG_SEARCH_END,
	}
	abstract public void onSearchMsg(SearchMsg msg, int totalFiles);
	public void setOnCheckFileListener(OnCheckFileListener l){
		mOnCheckFileListener = l;
	}
	public interface OnCheckFileListener {
        boolean OnCheckFile(String strPath);
	}
	/**
	 * Drains a stream line by line into the log, prefixing each line with type, and closes the
	 * reader at end of stream.
	 */
	class InputStreamRunnable implements Runnable {  
        BufferedReader bReader = null;  
        String type = null;  
        public InputStreamRunnable(InputStream is, String _type) {  
            try {  
                bReader = new BufferedReader(new InputStreamReader(  
                        new BufferedInputStream(is), "UTF-8"));  
                  
                type = _type;  
            } catch (Exception e) {  
            }  
        }  
  
        public void run() {  
            String str = "";  
            try {  
                while ((str = bReader.readLine()) != null) {  
                    Log.i(TAG, type + ">" + str);
                }  
                bReader.close();  
            } catch (Exception e) {  
            }  
        }  
    } 
	public SearchFiles(Context context) {
		mContext = context;
		// Turns message codes back into SearchMsg values, with arg1 carrying the file count at
		// send time.
		mMsgHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == MSG_SEARCHING){
					onSearchMsg(SearchMsg.MSG_SEARCHING, msg.arg1);
				}else if(msg.what == MSG_SEARCH_END){
					onSearchMsg(SearchMsg.MSG_SEARCH_END, msg.arg1);
				}			
			}
		};
	}
	
	
	public void SetSearchMaxNum(int num)
	{
		SEARCH_MAX_ITEM_NUM = num;
	}
	/**
	 * A null path leaves both queues null, which makes run query MediaStore instead. Otherwise
	 * each comma-separated entry is tried under both roots and kept only where it exists, so
	 * "Music,Books" yields zero to two entries per queue.
	 */
	void AnalyzeSearchPath(String searchPath)
	{
		if(searchPath == null)
		{
			mLocalSearchPath = null;
			mSdSearchPath = null;
			return;
		}
	
		mLocalSearchPath = new LinkedList<String>();
		mSdSearchPath = new LinkedList<String>();
	
		String[] array = searchPath.split(",");
		 for(String str : array)
		 {
		 		File dir = new File("mnt/sdcard/" + str);
		 		if(dir.exists())
		 		{
		 			mLocalSearchPath.offer(dir.getPath());
		 		}
		 		dir = new File("mnt/extsd/" + str);
		 		if(dir.exists())
		 		{
		 			mSdSearchPath.offer(dir.getPath());
		 		}
		}
		
	}
	public boolean setSearchParameter(
			ArrayList<String> filesArray, 
			String searchPath,
			String fileSuffix){
		mFilesArray = filesArray;
		
		AnalyzeSearchPath(searchPath);
		
		// Suffixes are lower-cased here and checkSuffix lower-cases names, so matching ignores
		// case: ".MP3,.wav" becomes [".mp3", ".wav"].
		String newSuffix = fileSuffix.toLowerCase();
		mFileSuffix = newSuffix.split(",");
		return true;
	}
	public boolean restart(){
		return start();
	}
	public boolean start(){
		// Signals and waits for any previous worker before the shared list is cleared and reused.
		stopSearch();
		mFilesArray.clear();
		isSearchThreadStop = false;
		mSearchThread = new Thread(this);
		mSearchThread.setName("SearchFiles");
		mSearchThread.setPriority(Thread.MIN_PRIORITY);
		mSearchThread.start();
		return true;
	}
	public boolean startSearch(
			ArrayList<String> filesArray, 
			String searchPath,
			String fileSuffix)	{
		setSearchParameter(filesArray, searchPath, fileSuffix);
		return start();
	}
	@Override
	public void run() {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		Log.i(TAG,"SearchThread start. id = "+Thread.currentThread().getId() );
		//未指定搜索路径时查询MediaStore里的音频文件，否则遍历SDCard上的搜索目录
		mSearchFileTotal = 0;
		mSearchFileCurSendNUm = 0;
		// A null mSdSearchPath means no search path was given.
		if(null == mSdSearchPath)
		{
			SearchMediaStore();
		}
		else
		{
			SearchDirIncludeSub(mLocalSearchPath);
			SearchDirIncludeSub(mSdSearchPath);
		}
		// The end message bypasses the unchanged-count check, so listeners get it even after a
		// stop or with zero files.
		sendSeachMessage(MSG_SEARCH_END, false);
		Log.i(TAG,"SearchThread end mSearchFileTotal="+mSearchFileTotal );
	}
	public void stopSearch()
	{
		Log.i(TAG, "stopExplorer");
		if(mSearchThread!=null){
			Log.i(TAG, "stop 1");
			isSearchThreadStop = true;	
			Log.i(TAG, "stop 2");
			if(mSearchThread.getState() != java.lang.Thread.State.TERMINATED){
				Log.i(TAG, "stop 3");
				try {
					mSearchThread.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mSearchThread = null;				
			Log.i(TAG, "stop 4");
		}
		if(mMsgHandler!=null){
			mMsgHandler.removeMessages(MSG_SEARCHING);
			mMsgHandler.removeMessages(MSG_SEARCH_END);
		}
		
		Log.i(TAG, "stopExplorer ok3!");
		
	}
	private boolean checkSuffix(String fileName, String[] nameSuffix) {
		boolean bRet = false;
		fileName = fileName.toLowerCase(); 
		for (int i = 0; i < nameSuffix.length; i++) {
			if (fileName.endsWith(nameSuffix[i])) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	private void sendSeachMessage(int what,boolean sleep){
		// Progress messages with a count equal to the last one sent are dropped: after 40 files, a
		// second MSG_SEARCHING at 40 sends nothing.
		if( mSearchFileCurSendNUm!=mSearchFileTotal
				|| what != MSG_SEARCHING){
			mSearchFileCurSendNUm = mSearchFileTotal;
			Message msg=new Message();
			msg.what = what;
			msg.arg1 = mSearchFileTotal;
			mMsgHandler.sendMessage(msg);
			if(sleep){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}	
	}
	
	private boolean dealOneFile(String strCurPathName)
	{
		boolean bWorking = true;
		if (checkSuffix(strCurPathName, mFileSuffix))
		{
			if(mOnCheckFileListener == null 
					|| mOnCheckFileListener.OnCheckFile(strCurPathName))
			{
				// The cap is checked before adding, so with a limit of 1024 the 1025th match
				// returns false and the list keeps 1024 paths.
				if(mSearchFileTotal >= SEARCH_MAX_ITEM_NUM){
					bWorking = false;		
				}else{
					mFilesArray.add(strCurPathName);
					mSearchFileTotal++;
					// Every twentieth match posts progress and pauses the worker for 100 ms.
					if((mSearchFileTotal % 20) == 0){
						sendSeachMessage(MSG_SEARCHING, true);
					}
				}
			}
			
		}
		return bWorking;
	}
	private void SearchMediaStore()
	{
		String curPathName;
		
		ContentResolver cr = mContext.getContentResolver();
		// The loop leaves only through its breaks: on reaching the cap, on the stop flag, or after
		// the last row; rownum never changes.
		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		mSearchFileTotal = 0;
		Log.i(TAG,"SearchThread cursor begin: cursor="+cursor );
		if (cursor != null) {
			if (cursor.moveToFirst()) { 
				int rownum=0;  
				do{  
					curPathName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

					if(!dealOneFile(curPathName))
					{
						break;
					}
					if(isSearchThreadStop){
						break;
					}
					if(!cursor.moveToNext())  
					{  
						break;  
					}  
				}while(rownum!= -1);  
			}  
			cursor.close();
		}
	}
	
	private void SearchDirIncludeSub(Queue<String> SearchPath)
	{
		ArrayList<String> pathString = new ArrayList<String>();
		
		// The copy below leaves mLocalSearchPath and mSdSearchPath unconsumed, so a restart can
		// walk them again.
		mSearchDirQueue = new LinkedList<String>();
		SearchPath = new LinkedList<String>(SearchPath);

		if(mSearchFileTotal >= SEARCH_MAX_ITEM_NUM){
			return;
		}
		while( mSearchFileTotal < SEARCH_MAX_ITEM_NUM)
		{
			String cur = SearchPath.poll();
			if(cur==null){
				break;
			}
			mSearchDirQueue.offer(cur);

			boolean bfound = false;
			// Each root gets at most 1024 directories. pathString holds roots already finished; a
			// queued directory equal to one of them, ignoring case, is skipped. With roots
			// "mnt/sdcard/A" then "mnt/sdcard", the second walk skips the A subtree.
			for(int j = 0;j < 1024;j++)
			{
				if(mSearchFileTotal >= SEARCH_MAX_ITEM_NUM)
				{
					break;
				}
				
				String dirPath = mSearchDirQueue.poll();
				if(dirPath == null)
					break;
		
				for(String str : pathString)
				{
					if(str.compareToIgnoreCase(dirPath) == 0)
					{
						bfound = true;
						break;
					}
				}
		
				if(bfound){
					bfound = false;
					continue;
				}else{
					SearchDir(dirPath);
					sendSeachMessage(MSG_SEARCHING, false);
				}
			}
			pathString.add(cur);
			sendSeachMessage(MSG_SEARCHING, false);
		}
	}
	
	/**
	 * Lists one directory, queueing its subdirectories and passing its files to dealOneFile. The
	 * stop flag is checked only on entry, and the cap only by the caller between directories.
	 */
	private void SearchDir(String SearchPath)
	{
		
		if(isSearchThreadStop){
			Log.i(TAG,"SearchDir is not start!");
			return;
		}
		File dir = new File(SearchPath);
		if(!dir.exists())
		{
			Log.e(TAG,"SearchPath:" + SearchPath + " is not exit!");
			return;
		}
		// The filter acts as a visitor and rejects every entry, so the returned array is empty and
		// ignored.
		dir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename) 
			{
				File file = new File(dir.getPath() + "/" + filename);
				if(file.isDirectory())
				{
					mSearchDirQueue.offer(file.getPath());
				}
				else
				{
					dealOneFile(file.getPath());
				}
				return false;
			}
		});
	}

}
