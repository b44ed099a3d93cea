/*
 * Background-task helper. execute hands a FutureTask that wraps a WorkerCallable to an executor.
 * The worker runs doInBackground at background priority, and its result travels through a static
 * Handler to finish, which calls onPostExecute or onCancelled. Results go to the handler as
 * message code 1 and progress updates as code 2. Each instance runs once, guarded by status moving
 * from PENDING to RUNNING to FINISHED, and by default tasks queue on a serial executor that feeds
 * the shared bounded thread pool one at a time.
 */
package com.galtevex.android.service.fetcher;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import core.lib.app.image.util.VersionUtils;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncTask<Params, Progress, Result> {
    public static final ThreadFactory threadFactory;
    public static final BlockingQueue<Runnable> workQueue;
    public static final Executor threadPoolExecutor;
    public static final Executor serialExecutor;
    public static final Executor parallelExecutor;
    /**
     * Built in the static block with the no-argument Handler constructor, so it binds to the
     * looper of the thread that first loads this class.
     */
    public static final TaskHandler handler;
    public static volatile Executor defaultExecutor;
    public volatile Status status = Status.PENDING;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set once call() starts, so done() does not post a second result when the worker has already
     * posted one.
     */
    public final AtomicBoolean taskInvoked = new AtomicBoolean();
    public final WorkerCallable<Params, Result> worker;
    public final FutureTask<Result> future;

    public AsyncTask() {
        worker = new WorkerCallable<Params, Result>() {
            @SuppressWarnings("unchecked")
            @Override
            public Result call() {
                taskInvoked.set(true);
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // postResult sends the result to the handler and also returns it, so the future
                // holds the same value that was delivered.
                return postResult(doInBackground(this.params));
            }

        };
        future = new FutureTask<Result>(worker) {
            @SuppressWarnings("unchecked")
            @Override
            public void done() {
                Result result;
                try {
                    result = get();

                    // Null results, and results whose toString is empty, are not posted from here.
                    if (result != null && !result.toString().equals(""))
                        postResultIfNotInvoked(result);

                } catch (InterruptedException e) {

                } catch (ExecutionException e) {
                    e.printStackTrace();

                } catch (CancellationException e) {

                    // A task cancelled before it started still gets finish(null), which goes to
                    // onCancelled because cancel set the flag first.
                    postResultIfNotInvoked(null);
                }
            }
        };

    }

    static {
        threadFactory = new ThreadFactory() {
            public final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "AsyncTask Worker #" + mCount.getAndIncrement());
            }
        };
        // Past 5 busy core threads, tasks queue up to 10. Extra threads then start up to 128 and
        // die after 1 idle second. Beyond that, DiscardOldestPolicy silently drops the oldest
        // queued task.
        workQueue = new LinkedBlockingQueue<Runnable>(10);
        threadPoolExecutor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, workQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
        // When VersionUtils.hasHoneycomb() is true, the serial executor runs tasks one by one on
        // the shared pool. Otherwise a single-thread executor gives the same ordering.
        serialExecutor = VersionUtils.hasHoneycomb() ? new AsyncTask.SerialExecutor() : Executors.newSingleThreadExecutor(threadFactory);
        parallelExecutor = Executors.newFixedThreadPool(2, threadFactory);
        handler = new TaskHandler();
        defaultExecutor = serialExecutor;
    }

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public void onCancelledNoResult() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        // The flag is set before the future is cancelled, so publishProgress and finish already
        // see the task as cancelled.
        return future.cancel(mayInterruptIfRunning);
    }

    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(defaultExecutor, params);
    }

    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // RUNNING and FINISHED both throw, so a second execute fails even after the first run has
        // ended.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }

        status = Status.RUNNING;
        // onPreExecute runs on the caller's thread before queuing, and params are stored before
        // submission so the worker sees them.
        onPreExecute();
        worker.params = params;
        exec.execute(this.future);
        return this;
    }

    public final void publishProgress(Progress... values) {
        if (!isCancelled())
            handler.obtainMessage(2, new TaskMessage<Progress>(this, values)).sendToTarget();
    }

    public final void finish(Result result) {
        if (isCancelled())
            onCancelled(result);
        else
            onPostExecute(result);

        // FINISHED is set only after the callback has run on the handler's thread.
        status = Status.FINISHED;
    }

    public void onCancelled(Result result) {
        onCancelledNoResult();
    }

    public final Result postResult(Result result) {
        handler.obtainMessage(1, new TaskMessage<Result>(this, result)).sendToTarget();
        return result;
    }

    public final void postResultIfNotInvoked(Result result) {
        if (!taskInvoked.get())
            postResult(result);
    }

    public static enum Status {
        PENDING, RUNNING, FINISHED;

        private Status() {
        }
    }

    // Delivers results (what == 1) and progress updates (what == 2) to the task.
    public static class TaskHandler extends Handler {
        public TaskHandler() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Code 1 unwraps the single result at data[0], and code 2 passes the whole progress
            // array on.
            TaskMessage result = (TaskMessage) msg.obj;
            switch (msg.what) {
                case 1:
                    result.task.finish(result.data[0]);
                    break;
                case 2:
                    result.task.onProgressUpdate(result.data);
            }

        }
    }

    public static class TaskMessage<Data> {
        public final AsyncTask task;
        public final Data[] data;

        public TaskMessage(AsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    // Runs queued tasks one after another on the thread pool.
    @TargetApi(11)
    public static class SerialExecutor implements Executor {
        public final ArrayDeque<Runnable> tasks;
        public Runnable active;

        public SerialExecutor() {
            tasks = new ArrayDeque<Runnable>();
        }

        /**
         * Each runnable is wrapped so that when it ends, even by throwing, the next queued one is
         * submitted. This keeps at most one task active at a time.
         */
        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }

                }
            });
            // The chain starts only when nothing is active. Otherwise the finishing task's
            // scheduleNext picks this one up.
            if (active == null)
                scheduleNext();


        }

        public synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null)
                threadPoolExecutor.execute(active);
        }
    }

    public static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        public Params[] params;

        public WorkerCallable() {
            this.params = null;
        }
    }
}
