package com.prirono.bio2.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PicoReviewAutoExitTest {

    @Test
    public void exitRunsOnceByDeadlineOrDoneAndNeverAfterClose() {
        List<Runnable> deadlines = new ArrayList<>();
        AtomicInteger cancelled = new AtomicInteger(), exits = new AtomicInteger();
        PicoReviewAutoExit.Scheduler scheduler = (action, delay) -> {
            assertEquals(PicoReviewAutoExit.TIMEOUT_MS, delay);
            deadlines.add(action);
            return cancelled::incrementAndGet;
        };

        PicoReviewAutoExit byDeadline = new PicoReviewAutoExit(exits::incrementAndGet, scheduler);
        byDeadline.start();
        byDeadline.start();
        assertEquals(1, deadlines.size());
        deadlines.get(0).run();
        byDeadline.finish();
        assertEquals(1, exits.get());

        PicoReviewAutoExit byDone = new PicoReviewAutoExit(exits::incrementAndGet, scheduler);
        byDone.start();
        byDone.finish();
        assertEquals(2, exits.get());
        assertEquals(2, cancelled.get());
        deadlines.get(1).run();
        assertEquals(2, exits.get());

        PicoReviewAutoExit closed = new PicoReviewAutoExit(exits::incrementAndGet, scheduler);
        closed.start();
        closed.close();
        closed.finish();
        closed.start();
        assertEquals(3, cancelled.get());
        assertEquals(3, deadlines.size());
        assertEquals(2, exits.get());
    }
}
