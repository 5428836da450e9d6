package com.apple.fashion.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * Preview loads and page renders wait in these schedulers: what waits starts highest priority
 * (lowest compareTo) first. The executor here only collects what it is given; the test runs it.
 */
public class PrioritizedTaskSchedulerTest {

    private final Deque<Runnable> _executed = new ArrayDeque<Runnable>();
    private final List<String> _ran = new ArrayList<String>();

    private Runnable task(final String name) {
        return () -> _ran.add(name);
    }

    private void runAll() {
        while (!_executed.isEmpty()) {
            _executed.poll().run();
        }
    }

    /** Equal priorities keep their order, null comes last, and a waiting task moves to its new priority. */
    @Test
    public void waitingTasksRunHighestPriorityFirst() {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executed::add, 1);
        scheduler.schedule(task("running"), 5);
        scheduler.schedule(task("none"), null);
        scheduler.schedule(task("low"), 3);
        scheduler.schedule(task("high"), 1);
        scheduler.schedule(task("high too"), 1);
        Runnable raised = task("raised");
        scheduler.schedule(raised, 4);
        scheduler.schedule(raised, 0);

        runAll();
        assertEquals(Arrays.asList("running", "raised", "high", "high too", "low", "none"), _ran);
    }

    /** With preemption, a higher priority cancels the running task of lowest priority and takes its slot. */
    @Test
    public void higherPriorityPreemptsTheLowestRunningTask() {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executed::add, 1,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        FutureTask<Void> low = new FutureTask<Void>(task("low"), null);
        scheduler.schedule(low, 5);
        scheduler.schedule(task("equal"), 5);
        scheduler.schedule(task("high"), 1);

        runAll();
        assertTrue(low.isCancelled());
        assertEquals(Arrays.asList("high", "equal"), _ran);
    }
}
