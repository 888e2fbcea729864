package com.dralatro.updatechecker;

import android.content.Context;

import com.dralatro.updatechecker.log.UpdateCheckerLog;

public class AutoUpdateConfig {

    public static String mCheckVerUrl = null;
    public static String mDownloadUrl = null;

    /**
     * The check URL comes from the argument, then DralatroUrl, then HostInfo. The method returns
     * false only when all three are empty.
     */
    public static boolean checkHost(Context context, String urlCheck,
                                       String urlDownload) {
        // 获取url
    	if (urlCheck == null || urlCheck.equals("")) {
    		
    		urlCheck = DralatroUrl.get(context);
    		
    		if(urlCheck == null || urlCheck.equals("")){
    			// 备用地址
    			urlCheck = HostInfo.getHttp(context);
    			//非法值，中止
    			if(Util.isEmpty(urlCheck)){
    				return false;
    			}
    		}
    		UpdateCheckerLog.w("AutoUpdateConfig", "urlCheck=" + urlCheck);

		}
        mCheckVerUrl = urlCheck;

        // 获取下载目录url
        if (urlDownload == null) {
            // The default download base is the check URL up to its last slash, so "a/b/check"
            // gives "a/b/". With no slash it is the empty string.
            int postion = mCheckVerUrl.lastIndexOf("/");
            mDownloadUrl = mCheckVerUrl.substring(0, postion + 1);
        }else{
            mDownloadUrl = urlDownload;
        }
        return true;
    }

}
