package com.prirono.bio2.core;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Uploads queued reports on a background thread when the job runs. */
public final class PicoReportUploadJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        new Thread(() -> jobFinished(parameters, PicoReportQueue.flush(this)), "PicoReportUpload").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return true;
    }
}
