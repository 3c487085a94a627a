/*
 * Runs tasks on one shared thread pool held by an enum singleton; because the queue is unbounded,
 * tasks beyond the three core threads wait in it.
 */
package com.valrelor.raccoonrescue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public enum  TaskExecutor {
    INSTANCE;
    private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5, 60, TimeUnit.SECONDS, queue);
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
