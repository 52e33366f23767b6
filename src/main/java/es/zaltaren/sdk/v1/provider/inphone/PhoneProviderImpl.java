/*
 * Shared provider that loads a positioning model into the native session on a background thread.
 * The volatile processing flag stops a second load from starting while one runs. The stopRequested
 * flag lets a caller cancel the outcome of the running load, so that when it ends the core is
 * stopped instead of the completion listener being called.
 */
package es.zaltaren.sdk.v1.provider.inphone;

import es.zaltaren.sdk.communication.storage.FileStore;
import es.zaltaren.sdk.internal.debug.DebugLog;
import es.zaltaren.sdk.model.location.positioning.PositioningModel;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.provider.common.ProviderListener;

public class PhoneProviderImpl implements PhoneProvider {

    private String TAG = PhoneProviderImpl.class.getSimpleName();
    private static PhoneProviderImpl instance;
    volatile boolean processing = false;
    volatile boolean stopRequested = false;
    NativeSession nativeSession;
    volatile CompletionListener callback;

    private PhoneProviderImpl(NativeSession nativeSession) {
        this.nativeSession = nativeSession;
    }

    public static PhoneProviderImpl getInstance(FileStore fileStore) {
        if (instance == null) {
            instance = new PhoneProviderImpl(new NativeSession());
        }
        // Runs on every call, so the most recent file store replaces the previous one on the
        // shared session.
        instance.nativeSession.fileStore = fileStore;
        return instance;
    }

    @Override
    public final void requestStop() {
        stopRequested = true;
    }

    @Override
    public final synchronized void start(PositioningModel model, CompletionListener listener) {
        new StringBuilder("Start processing model ").append(model.identifier);
        DebugLog.log();
        // If a load is already running, only the callback is replaced, and that load notifies this
        // newest listener when it ends.
        this.callback = listener;
        stopRequested = false;
        if (!processing) {
            // Stops whatever the core was doing before a new model is loaded.
            nativeSession.stop();
            processing = true;
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    nativeSession.loadModel(model);
                    // Processing is cleared before the stop check, so a start arriving from now
                    // on begins a new load.
                    processing = false;
                    // A stop requested during the load stops the core and drops the callback
                    // without calling it.
                    if (stopRequested) {
                        nativeSession.stop();
                        callback = null;
                        stopRequested = false;
                    } else {
                        callback.onFinished();
                    }
                    new StringBuilder("Finish processing model - ").append(model.identifier);
                    DebugLog.log();
                }
            }).start();
        }
    }

    @Override
    public final void sendMessage(Messages.ZaltarenMessage message) {
        nativeSession.sendMessage(message);

    }

    @Override
    public final void setListener(ProviderListener listener) {
        nativeSession.listener = listener;
    }

    @Override
    public final void stop() {
        nativeSession.stop();
    }
}
