/*
 * Runs one unit of queued work, using an atomic state so that completion, error, cancellation and
 * timeout stop it at most once. run() moves WAITING to RUNNING_BUSY, arms an optional timeout on
 * the main looper, and calls protectedRun(). A result may arrive during that call, after it, or
 * before run() starts, and the state decides whether run() or the result call then calls onStop().
 * onStop() releases the semaphore given through setQueueBlockingSemaphore and drops the pending
 * timeout.
 */
package com.elnoro.mds.internal.workqueue;

import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single operation run by the queue.<br>
 * Subclasses do their work in protectedRun() and report the result with onCompleted() or onError();
 * the operation is then stopped and the queue released.
 */
public abstract class QueueOperation<T> implements Runnable {

    /**
     * A value of 0 or less means no timeout, since run() only arms the timer for positive values.
     */
    private static final long DEFAULT_TIMEOUT_MS = 0L;


    /**
     * getAndSet(null) in releaseQueue() clears it as it is taken, so each semaphore that is set is
     * released at most once.
     */
    private AtomicReference<Semaphore> queueBlockingSemaphore = new AtomicReference<>();

    private Handler timeoutHandler;

    private Object tag;

    /**
     * Operation states
     */
    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING_BUSY = 1; // protectedRun() in progress
    public static final int STATE_RUNNING = 2; // protectedRun() returned, waiting for onCompleted/onError
    public static final int STATE_STOP_PENDING = 3;// completed while protectedRun() was still in progress
    public static final int STATE_FINISHED = 4;

    private AtomicInteger state = new AtomicInteger(STATE_WAITING);

    private long timeout = DEFAULT_TIMEOUT_MS;


    /**
     * Releases the queue and cancels a pending timeout.
     */
    protected void onStop() {
        releaseQueue();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }


    // --------------------------------------------------------------------------------------------------------------------------
    // implementation /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // --------------------------------------------------------------------------------------------------------------------------
    @Override
    public final void run() {
        // Only a WAITING operation runs. One finished earlier, for example cancelled before the
        // queue reached it, only frees the queue so the next operation can start.
        if (!state.compareAndSet(STATE_WAITING, STATE_RUNNING_BUSY)) {
            releaseQueue();
            return;
        }
        if (timeout > 0) {
            // The callback runs on the main thread, timed from the start of run(), and cancels
            // with a TimeoutException unless onStop() removed it first.
            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancel(new TimeoutException("Queue operation timed out"));
                }
            }, timeout);
        }
        try {
            protectedRun();
        } catch (Throwable throwable) {
            onError(throwable);
        }

        // A result reported during protectedRun() left STOP_PENDING, so the stop happens here once
        // protectedRun() has returned. Otherwise the state becomes RUNNING and the later result
        // call stops it.
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_RUNNING)) {
            if (state.compareAndSet(STATE_STOP_PENDING, STATE_FINISHED)) {
                onStop();
            }
        }
    }

    public int getState(){
        return state.get();
    }

    /**
     * Work of the operation, called from run(). A thrown exception is reported through onError().
     */
    protected void protectedRun() throws Throwable {
    }

    public void cancel(){
        cancel(new OperationCanceledException("Queue operation cancelled"));
    }

    public void cancel(Throwable throwable) {
        onError(throwable);
    }

    protected void releaseQueue() {
        Semaphore semaphore = queueBlockingSemaphore.getAndSet(null);
        if (semaphore != null) {
            semaphore.release();
        }
    }


    protected void onCompleted(T output) {
        // Called inside protectedRun(), the state goes RUNNING_BUSY to STOP_PENDING and run()
        // stops it. Called later, it goes RUNNING to FINISHED and stops here. Called before run(),
        // it goes WAITING to FINISHED. Any further call matches no state and is ignored.
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING)) {
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED)) {
                onStop();
            }
            else {
                state.compareAndSet(STATE_WAITING, STATE_FINISHED);
            }
        }
    }

    protected void onCompleted() {
        onCompleted(null);
    }

    protected void onError(Throwable throwable) {
        // Same transitions as onCompleted(), so an error and a result cannot both stop the
        // operation.
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING)) {
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED)) {
                onStop();
            }
            else {
                state.compareAndSet(STATE_WAITING, STATE_FINISHED);
            }
        }
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Semaphore released when the operation stops.
     */
    public void setQueueBlockingSemaphore(Semaphore _semaphore) {
        queueBlockingSemaphore.set(_semaphore);
    }


    public void setTag(Object _tag) {
        tag = _tag;
    }

    public Object getTag() {
        return tag;
    }
}
