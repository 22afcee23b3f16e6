/*
 * Runs submitted tasks on a fixed pool of ten threads, queuing extras until a thread frees.
 */
package com.prirono.bio2.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadDataExecutor {
	ExecutorService executorService = Executors.newFixedThreadPool(10) ;
	
	public void executeTask(Runnable task) {
		executorService.execute(task) ;
	}
}
