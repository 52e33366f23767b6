/*
 * Contract for running the on-phone provider: start loads a model and reports through
 * CompletionListener, sendMessage sends messages out, and responses come back to the
 * ProviderListener.
 */
package es.zaltaren.sdk.v1.provider.inphone;

import es.zaltaren.sdk.model.location.positioning.PositioningModel;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.provider.common.ProviderListener;

public interface PhoneProvider {

    void requestStop();

    void start(PositioningModel model, CompletionListener listener);

    void sendMessage(Messages.ZaltarenMessage message);

    void setListener(ProviderListener listener);

    void stop();

    interface CompletionListener {
        void onFinished();
    }

}
