/*
 * Application subclass that makes itself available through getInstance() once onCreate() has run
 * (null before that) and keeps the activities passed to addActivity() in insertion order;
 * removeAll() calls finish() on each one but leaves them in the list.
 */
package com.dralatro.tutor.phone;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class App extends Application{
	private static App instance;
	private List<Activity> activityList = new LinkedList<Activity>();
	public static App getInstance(){
		return instance;
	}
	
	//add activity
	public void addActivity(Activity act){
		activityList.add(act);
	}
	
	public void removeAll(){
		if (activityList.size() != 0) {
			for (Activity activity : activityList) {
				activity.finish();
			}
		}
	}
	public List<Activity> getList(){
		return activityList;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
	}
}
