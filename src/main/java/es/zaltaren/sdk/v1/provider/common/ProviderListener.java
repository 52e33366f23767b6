package es.zaltaren.sdk.v1.provider.common;

import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;

/** Hears a positioning provider: each message sent to its engine and each engine response. */
public interface ProviderListener {

    /** On the thread that sent the message. */
    void onMessage(Messages.ZaltarenMessage message);

    /** On the thread the engine answers on. */
    void onResponse(Responses.Response response);
}
