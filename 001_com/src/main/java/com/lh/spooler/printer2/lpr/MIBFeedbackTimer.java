package com.lh.spooler.printer2.lpr;

/**
 * Counts down in one-second steps while run is executing; timeout is in milliseconds.
 */
public abstract class MIBFeedbackTimer implements Runnable {

	private static final int SLEEP_TIME = 1000;

	private long timeout;
	private long timer;
	private boolean stopMe;


	public MIBFeedbackTimer(long aTimeout) {
		timeout = aTimeout;
	}

	public void reset() {
		timer = 0;
	}

	public void cancel() {
		stopMe = true;
	}

	public abstract void onTimeout(); 
	
	public void run() {
		reset();
		while (!stopMe) {
			// e.g. timeout 60000 fires after about 60 sleeps with no reset in between.
			if (timer >= timeout) {
				onTimeout();
				stopMe = true;
			} else {
				timer += SLEEP_TIME;
				try {
					Thread.sleep(SLEEP_TIME);
				} catch(Exception e) {
					;
				}
			}
		}
	}
	
}
