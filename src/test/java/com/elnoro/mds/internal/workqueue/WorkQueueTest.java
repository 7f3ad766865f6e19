/*
 * Robolectric tests of WorkQueue ordering. Each Operation logs the start and end of protectedRun.
 * The tests complete, cancel or time out operations, then check from the log when the next one
 * begins.
 */
package com.elnoro.mds.internal.workqueue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WorkQueueTest {

    private final List<String> log = new CopyOnWriteArrayList<>();
    private final WorkQueue queue = new WorkQueue("test-queue");

    /**
     * With completesWhileBusy, the operation completes inside protectedRun and sleeps 100 ms
     * before returning. Otherwise it waits for the test to call complete().
     */
    private class Operation extends QueueOperation<Void> {
        final String name;
        final boolean completesWhileBusy;

        Operation(String name, boolean completesWhileBusy) {
            this.name = name;
            this.completesWhileBusy = completesWhileBusy;
        }

        @Override
        protected void protectedRun() throws Throwable {
            log.add("start " + name);
            if (completesWhileBusy) {
                onCompleted();
                Thread.sleep(100);
            }
            log.add("end " + name);
        }

        void complete() {
            onCompleted();
        }
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 s, advancing the main looper 10 ms each round until
     * the log matches. It then asserts, so a timeout shows the actual log.
     */
    private void await(String... expected) throws InterruptedException {
        List<String> wanted = Arrays.asList(expected);
        for (int i = 0; i < 300 && !log.equals(wanted); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(wanted, log);
    }

    @Test
    public void theNextOperationStartsOnlyOnceTheRunningOneHasStopped() throws Exception {
        Operation first = new Operation("first", false);
        queue.add(first);
        queue.add(new Operation("second", false));
        await("start first", "end first");
        // The first operation's protectedRun has returned without completing. After 100 ms the
        // second must still not have started.
        Thread.sleep(100);
        assertEquals(Arrays.asList("start first", "end first"), log);
        first.complete();
        await("start first", "end first", "start second", "end second");
    }

    @Test
    public void aCompletionWhileProtectedRunIsBusyWaitsForItToReturn() throws Exception {
        queue.add(new Operation("busy", true));
        queue.add(new Operation("next", true));
        // "end busy" must come before "start next": completing early does not let the next
        // operation start until protectedRun returns.
        await("start busy", "end busy", "start next", "end next");
    }

    @Test
    public void anOperationCancelledBeforeItRunsIsSkipped() throws Exception {
        Operation blocker = new Operation("blocker", false);
        Operation cancelled = new Operation("cancelled", false);
        queue.add(blocker);
        queue.add(cancelled);
        queue.add(new Operation("last", true));
        // Cancelled while still queued behind blocker, so it must never log.
        cancelled.cancel();
        await("start blocker", "end blocker");
        blocker.complete();
        await("start blocker", "end blocker", "start last", "end last");
    }

    @Test
    public void aTimeoutStopsTheOperationAndReleasesTheQueue() throws Exception {
        Operation stuck = new Operation("stuck", false);
        // A 500 ms timeout with no completion. The queue must move on, and the operation must end
        // in STATE_FINISHED.
        stuck.setTimeout(500);
        queue.add(stuck);
        queue.add(new Operation("next", true));
        await("start stuck", "end stuck", "start next", "end next");
        assertEquals(QueueOperation.STATE_FINISHED, stuck.getState());
    }
}
