/*
 * Process-wide registry of periodic tasks that forwards start, stop, disable and reenable to every
 * registered task in the order the tasks were added.
 */
package com.meldelix.sdk.economy.periodicTasks;

import java.util.ArrayList;

public final class PeriodicTaskManager {
	private static PeriodicTaskManager mInstance = null;

	private ArrayList<PeriodicTask> periodicTaskCollection = new ArrayList<PeriodicTask>();

	public synchronized static PeriodicTaskManager getInstance() {
		if (mInstance == null) {
			mInstance = new PeriodicTaskManager();
		}
		return mInstance;
	}

	/**
	 * Only empties the list; call stopTasks first, or the timers of registered tasks keep firing.
	 */
	public void destroy() {
		periodicTaskCollection.clear();
	}

	public void addTask(PeriodicTask task) {
	    for (PeriodicTask taskInArray : periodicTaskCollection) {
	        // Rejects the new task when it is an instance of a registered task's class, so a
	        // second PeriodicSyncTask is ignored even if it has other intervals.
	        if (taskInArray.getClass().isInstance(task)) {
	            return;
	        }
	    }
	    
		periodicTaskCollection.add(task);
	}
	/**
	 * uses the default interval but you can change it if you'd like
	 */
	public void startTasks() {
		for (PeriodicTask task : periodicTaskCollection) {
			task.start();
		}
	}

	public void stopTasks() {
		for (PeriodicTask task : periodicTaskCollection) {
			task.stop();
		}
	}

	public void disableTasks() {
		for (PeriodicTask task : periodicTaskCollection) {
			task.disableTimer();
		}
	}

	public void reenableTasks() {
		for (PeriodicTask task : periodicTaskCollection) {
			task.reenableTimer();
		}
	}
}
