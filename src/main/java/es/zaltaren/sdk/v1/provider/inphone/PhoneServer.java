/*
 * Runs positioning on the phone. Construction routes the shared provider's responses to the
 * server's listener. start loads the model and, once loading finishes, sends a start message and
 * launches a loop thread. While ready is set, each loop cycle sends a message for the newest
 * location, or for the current one when none arrived. dispatchMessage tags each message INPHONE,
 * sends it to the native core and echoes it to the listener.
 */
package es.zaltaren.sdk.v1.provider.inphone;

import es.zaltaren.sdk.communication.storage.FileStore;
import es.zaltaren.sdk.location.internal.server.callback.ServerCallback;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.positioning.PositioningModel;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.proto.common.CommonTypes;
import es.zaltaren.sdk.v1.provider.common.ProviderListener;
import es.zaltaren.sdk.v1.provider.common.ServerBase;

public final class PhoneServer extends ServerBase implements Runnable {

    private static final String TAG = PhoneServer.class.getSimpleName();

    private Thread thread;
    private PhoneProvider provider;

    public PhoneServer(
            PositioningModel model,
            ServerCallback serverListener, FileStore fileStore,
            ProviderListener locationListener
    ) {
        super(model, serverListener, locationListener);
        provider = PhoneProviderImpl.getInstance(fileStore);
        provider.setListener(providerListener);
    }

    private void dispatchMessage(Messages.ZaltarenMessage message) {
        message = message.toBuilder().setProvider(CommonTypes.Provider.INPHONE).build();
        provider.sendMessage(message);
        providerListener.onMessage(message);
    }

    @Override
    public final void start(final int mapId) {
        super.start(mapId);
        provider.start(model, new PhoneProvider.CompletionListener() {
            @Override
            public void onFinished() {
                Messages.ZaltarenMessage firstMessage = createStartMessage();
                // Runs on the provider's loading thread once the model has been loaded.
                dispatchMessage(firstMessage);
                if (!isRunning()) {
                    thread = new Thread(PhoneServer.this);
                    // Set before the thread starts, whose loop runs only while running holds.
                    running = true;
                    thread.start();
                }
                ready = true;
            }
        });
    }

    @Override
    public final boolean isRunning() {
        return running;
    }

    @Override
    public final void stopProcessing() {
        super.stopProcessing();
        if (provider!=null) {
            // Asks the provider to discard any load in progress, so its completion listener is not
            // called.
            provider.requestStop();
        }
    }

    @Override
    public final void stopInTime() {
        stop();
    }

    @Override
    public final ServerBase.ServerDescriptor getDescriptor() {
        return ServerBase.ServerDescriptor.PHONE;
    }

    @Override
    public final void stop() {
        // Returns at once when the loop never started, so thread is not used while still null.
        if (!running) return;
        super.stop();
        thread.interrupt();
        provider.stop();
    }

    @Override
    public final void run() {
        while (running) {
            long time = System.currentTimeMillis();
            if (ready) {
                Messages.ZaltarenMessage message;
                if (locationUpdated) {
                    // Cleared before the location is read, so an update that arrives during this
                    // cycle is kept for the next one.
                    locationUpdated = false;
                    // Read once into a local so the null check and the message use the same value.
                    Location location = this.location;
                    if (location != null) {
                        message = messageFactory.create(location);
                        dispatchMessage(message);
                    }
                } else {
                    // Without a new update, the message is built from getCurrentLocation, so one
                    // message is sent on every ready cycle.
                    message = messageFactory.create(getCurrentLocation());
                    dispatchMessage(message);
                }
            }
            sleepUntilNextCycle(time);
        }
    }

}
