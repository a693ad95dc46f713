package co.garlador.garlador;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the activity tracker's delayed work on the executor it wraps.
 */
class SchedulerWrapper {
    private final ScheduledExecutorService executor;

    SchedulerWrapper(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
