/*
 * Keeps one shared list of activities, so that exit() can finish every activity registered so far
 * and then empty the list. Both methods lock the single instance.
 */
package com.utils;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;

public class ExitApplication {
	private static ExitApplication instance = new ExitApplication();
	private List<Activity> activityList = new LinkedList<Activity>();

	private ExitApplication() {
	}

	public static ExitApplication getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** 关闭所有加入的Activity */
	public synchronized void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Clearing the list drops the references, so the finished activities are no longer held
		// here.
		activityList.clear();
	}
}
