package org.valletia.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
*** A pool of worker threads that run queued Runnables.<br>
*** The settings '&lt;prefix&gt;maxPoolSize', '&lt;prefix&gt;maxIdleSec' and '&lt;prefix&gt;maxQueueSize'
*** (prefix from the RTKey) override the constructor values.  A worker ends after being idle
*** 'maxIdleSec' seconds (0 or less: DEFAULT_IDLE_SEC); 'maxQueueSize' 0 or less queues without limit.
*** Queued work is finished before the program ends, also on System.exit (waiting at most EXIT_WAIT_SEC).
**/

public class ThreadPool
{

    private static final int    DEFAULT_IDLE_SEC    = 10;
    private static final int    EXIT_WAIT_SEC       = 60;

    private String              name                = "";
    private ThreadPoolExecutor  executor            = null;
    private AtomicInteger       threadCount         = new AtomicInteger(0);

    /**
    *** Constructor
    *** @param name          The pool name (worker threads are named "name-N")
    *** @param propPrefix    The prefix of the pool settings (may be null)
    *** @param maxPoolSize   The maximum number of worker threads (at least 1)
    *** @param maxIdleSec    The seconds an idle worker waits for work before it ends
    *** @param maxQueueSize  The maximum number of waiting Runnables
    **/
    public ThreadPool(String name, RTKey propPrefix, int maxPoolSize, int maxIdleSec, int maxQueueSize)
    {
        this.name = StringTools.trim(name);
        if (propPrefix != null) {
            String p = propPrefix.toString();
            maxPoolSize  = RTConfig.getInt(p + "maxPoolSize" , maxPoolSize);
            maxIdleSec   = RTConfig.getInt(p + "maxIdleSec"  , maxIdleSec);
            maxQueueSize = RTConfig.getInt(p + "maxQueueSize", maxQueueSize);
        }
        int size = Math.max(1, maxPoolSize);
        int idle = (maxIdleSec > 0)? maxIdleSec : DEFAULT_IDLE_SEC;
        BlockingQueue<Runnable> queue = (maxQueueSize > 0)?
            new LinkedBlockingQueue<Runnable>(maxQueueSize) : new LinkedBlockingQueue<Runnable>();
        this.executor = new ThreadPoolExecutor(size, size, idle, TimeUnit.SECONDS, queue, r -> {
            Thread t = new Thread(r, this.name + "-" + this.threadCount.incrementAndGet());
            t.setDaemon(false); // queued work is finished before the program ends
            return t;
        });
        this.executor.allowCoreThreadTimeOut(true);
        /* System.exit does not wait for the workers: let the queued work finish first */
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            this.executor.shutdown();
            try {
                this.executor.awaitTermination(EXIT_WAIT_SEC, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                // exit now
            }
        }, this.name + "-exit"));
    }

    /**
    *** Queues the Runnable to run on a worker thread.  A Runnable that throws is logged; a
    *** Runnable that cannot be queued (the queue is full) is logged and not run.
    **/
    public void run(final Runnable job)
    {
        if (job == null) {
            return;
        }
        try {
            this.executor.execute(() -> {
                try {
                    job.run();
                } catch (Throwable th) {
                    Print.logException("ThreadPool '" + this.name + "': job failed", th);
                }
            });
        } catch (RejectedExecutionException ree) {
            Print.logError("ThreadPool '" + this.name + "': queue full, job not run");
        }
    }

}
