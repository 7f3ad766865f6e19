/*
 * add() may be called from any thread. The worker blocks in take() while the queue is empty and in
 * acquire() while an operation runs. An interrupt at either point ends it.
 */
package com.elnoro.mds.internal.workqueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Runs QueueOperations one at a time, in the order added, on one worker thread. Each operation
 * gets a semaphore that it releases when it stops (completed, error, cancel or timeout); the next
 * one starts only then.
 */
public class WorkQueue {

    private final BlockingQueue<QueueOperation<?>> operations = new LinkedBlockingQueue<>();
    private final Thread worker;

    public WorkQueue(String name) {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, name);
        // A daemon thread never keeps the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    public void add(QueueOperation<?> operation) {
        operations.add(operation);
    }

    /**
     * Ends the worker thread; operations still queued are dropped.
     */
    public void stop() {
        worker.interrupt();
    }

    private void work() {
        try {
            while (true) {
                QueueOperation<?> operation = operations.take();
                // A fresh semaphore with zero permits for each operation, so only this operation's
                // own release lets the loop go on.
                Semaphore semaphore = new Semaphore(0);
                operation.setQueueBlockingSemaphore(semaphore);
                operation.run();
                semaphore.acquire();
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
