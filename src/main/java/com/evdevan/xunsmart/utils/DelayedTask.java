/*
 * Runs a Runnable once after a fixed delay, posting it through a Handler bound to the looper of
 * the thread that constructs the object. start posts only while not marked scheduled, restart
 * posts again regardless, and stop removes pending posts. The wrapper reads the callback field
 * when it runs, so a later setCallback changes what an already-posted task does.
 */
package com.evdevan.xunsmart.utils;

import android.os.Handler;

public class DelayedTask {

	private int delayMillis = 0;
	private Handler handler;
	private boolean scheduled;
	private Runnable callback;
	private Runnable wrappedTask;
	
	public DelayedTask(int delay, Runnable runnable) {
		this.delayMillis = delay;
		
		setCallback(runnable);
		
		handler = new Handler();
	}
	
	public void start() {
		if (scheduled) {
			return;
		}
		
		handler.postDelayed(wrappedTask, delayMillis);
		scheduled = true;
	}
	
	public void restart() {
		handler.postDelayed(wrappedTask, delayMillis);
		scheduled = true;
	}
	
	public void stop() {
		handler.removeCallbacks(wrappedTask);
		scheduled = false;
	}
	
	public void setCallback(Runnable callback) {
		if (callback == null) {
			return;
		}
		this.callback = callback;
		if (wrappedTask == null) wrappedTask = new Runnable() {
			@Override
			public void run() {
				if (DelayedTask.this.callback == null) {
					return;
				}
				DelayedTask.this.callback.run();
			}
		};
	}

}
