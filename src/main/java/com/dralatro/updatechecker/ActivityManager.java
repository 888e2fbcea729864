/*
 * Process-wide registry of open activities, kept on a stack so the newest is on top. getInstance
 * creates the single instance on first use. exit repeatedly takes the newest activity, finishes it
 * and removes it until the stack is empty.
 */
package com.dralatro.updatechecker;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class ActivityManager {

	private static ActivityManager mInstance;
	private Stack<Activity> mActivityList;  //为了按照后进先出原则保存activity

	private ActivityManager() {}

	public static ActivityManager getInstance() {
		if (mInstance == null) {
			mInstance = new ActivityManager();
		}
		return mInstance;
	}

	/**
	 * 添加Activity到容器中
	 */
	public void addActivity(Activity activity) {
		if (mActivityList == null) {
			mActivityList = new Stack<Activity>();//使用栈
		}
		
		if (activity != null) {
			mActivityList.add(activity);
		}
	}
	
	/**
	 * 删除activity
	 */
	public void removeActivity(Activity activity) {
		if (mActivityList != null && mActivityList.size() > 0 &&
				activity != null) {
			// Removing also finishes the activity, so a caller cannot unregister an activity
			// without closing it.
			activity.finish();
			mActivityList.remove(activity);
		}
		
	}

	/**
	 * 退出应用程序
	 */
	public void exit() {
		if (mActivityList != null) {
			// Each pass removes one element, so the loop ends once the stack is empty.
			while(mActivityList.size() > 0) {
				Activity activity = getLastActivity();
				if(activity == null) {
					break;
				}
				removeActivity(activity);
			}
		}
	}
	
	/**
	 * 获取最新的Activity
	 */
	public Activity getLastActivity() {
		// On an empty stack Stack.lastElement throws, which is why exit checks the size before
		// calling this.
		return mActivityList != null ? mActivityList.lastElement() : null;
	}
}
