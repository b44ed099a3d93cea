/*
 * Shares one ThreadPoolExecutor through a lazily built singleton, using double-checked locking on
 * the volatile instance field. shutdown stops the pool and clears the instance, so the next
 * getInstance builds a fresh one.
 */
package app.common.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorManager {

    public static volatile ExecutorManager instance = null;

    public int corePoolSize = 5;
    public int maxPoolSize = 10;
    public long keepAliveSeconds = 10;

    public ThreadPoolExecutor executor = null;

    /**
     * With an unbounded queue the pool starts threads above corePoolSize only when the queue is
     * full, so at most five run.
     */
    public final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    public static ExecutorManager getInstance() {
        if (instance == null) {
            synchronized (ExecutorManager.class) {
                if (instance == null) {
                    instance = new ExecutorManager();
                }
            }
        }
        return instance;
    }

    public ExecutorManager() {
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue);
    }

    public void execute(Runnable command) {
        executor.execute(command);
    }

    public void shutdown() {
        executor.shutdown();
        executor = null;
        instance = null;
    }

}
