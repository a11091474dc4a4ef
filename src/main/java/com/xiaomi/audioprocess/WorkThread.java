package com.xiaomi.audioprocess;

/**
 * A worker for a Thread: doInitial once, then doRepeatWork while running, then doRelease.
 * stopThreadSyn only clears the running flag; a worker blocked in a wait is woken by interrupting
 * its thread, and an InterruptedException then ends the loop once the flag is cleared.
 */
public abstract class WorkThread implements Runnable {

    /** Set from construction, so a stop that comes before the thread runs is not lost. */
    protected volatile boolean mIsRunning = true;

    protected abstract void doInitial();

    protected abstract int doRepeatWork() throws InterruptedException;

    protected abstract void doRelease();

    @Override
    public void run() {
        if (mIsRunning) {
            doInitial();
        }
        while (mIsRunning) {
            try {
                doRepeatWork();
            } catch (InterruptedException e) {
                // woken by interrupt(): the loop test decides whether to go on
            }
        }
        doRelease();
    }

    public void stopThreadSyn() {
        mIsRunning = false;
    }

    public boolean isRunning() {
        return mIsRunning;
    }
}
