/*
 * Runs NetworkRequests in the order they are submitted on one daemon worker thread. Each run call,
 * including its cache read and its call into the ApiClient, happens off the caller's thread. clear
 * drops waiting work but leaves the request that has already started.
 */
package es.zaltaren.sdk.communication.remote;

import android.content.Context;

import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.utils.Handler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** A queue that starts its requests one after another on a thread of its own. */
public class RequestExecutor {
    /**
     * A core and maximum size of 1 with an unbounded queue keeps the run calls one at a time. The
     * thread is a daemon, so it does not keep the JVM from exiting.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "ZaltarenRequests");
                thread.setDaemon(true);
                return thread;
            });

    public RequestExecutor() {
        // Lets the idle thread end after 30 seconds. The thread factory makes a new one on the
        // next execute.
        executor.allowCoreThreadTimeOut(true);
    }

    /** Null options mean the defaults. */
    public <T> void execute(final FetchOptions options, final Handler<? super T> handler,
            final NetworkRequest<T> request, final String[] pathArgs, final Context context) {
        // The arguments are captured and passed on unchanged. Null options reach
        // NetworkRequest.run, which treats them as TIMED_CACHE.
        executor.execute(() -> request.run(context, pathArgs, options, handler));
    }

    /** Drops the requests that have not started yet. */
    public void clear() {
        // Only queued runnables are removed; a running request still delivers its result to its
        // handler.
        executor.getQueue().clear();
    }
}
