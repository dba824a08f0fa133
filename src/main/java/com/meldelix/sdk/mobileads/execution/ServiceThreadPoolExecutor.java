/*
 * Provides one shared thread pool for the SDK's background work. getSharedThreadPool creates it
 * lazily under the class lock and returns the same instance afterwards. The pool runs at most four
 * named daemon threads and lets them all end after 30 idle seconds.
 */
package com.meldelix.sdk.mobileads.execution;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The worker threads the SDK's network calls and downloads run on.
 */
public class ServiceThreadPoolExecutor extends ThreadPoolExecutor {
    private static final int POOL_SIZE = 4;
    private static final long KEEP_ALIVE_SECONDS = 30;

    private static ServiceThreadPoolExecutor sSharedThreadPool;

    private ServiceThreadPoolExecutor() {
        // The queue is unbounded, so the pool never grows past the core size of 4; a fifth task
        // waits in the queue until a thread is free.
        super(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // Threads are named AdsService-1, AdsService-2 and so on, counting every thread
                // the pool has made.
                Thread thread = new Thread(r, "AdsService-" + mCount.incrementAndGet());
                // Daemon threads do not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Core threads also time out, so an idle pool ends up with no threads.
        allowCoreThreadTimeOut(true);
    }

    public static synchronized Executor getSharedThreadPool() {
        if (sSharedThreadPool == null) {
            sSharedThreadPool = new ServiceThreadPoolExecutor();
        }
        return sSharedThreadPool;
    }
}
