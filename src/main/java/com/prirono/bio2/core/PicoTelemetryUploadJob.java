/*
 * Runs a flush of up to four packets on a new thread each time the system starts the retry job,
 * and asks for a reschedule when flush reports pending work and the job was not stopped.
 */
package com.prirono.bio2.core;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class PicoTelemetryUploadJob extends JobService {
    private volatile boolean stopped;

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        stopped = false;
        new Thread(() -> jobFinished(parameters,
                !stopped && PicoTelemetryQueue.flush(PicoTelemetryUploadJob.this, 4)),
                "PicoTelemetryRetry").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        return true;
    }
}
