/*
 * Bridges Java and a native library that is loaded once when the class initialises. Load, stop and
 * serialized messages are forwarded to the library. Its responses come back through callbacks,
 * which add a ping and the INPHONE provider to each response and pass it to the owning session's
 * listener.
 */
package es.zaltaren.sdk.v1.provider.inphone;

import com.google.protobuf.InvalidProtocolBufferException;

import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.common.CommonTypes;

/**
 * This class maintains the communication with the native module.
 */
class NativeCore {

    private static final String TAG = NativeCore.class.getSimpleName();

    static {
        // Runs once at class initialisation, so the native methods below are bound before any
        // instance uses them.
        System.loadLibrary("server");
    }

    private final NativeSession session;

    public NativeCore(NativeSession session) {
        this.session = session;
    }

    protected native void load(String path, String[] filenames);

    protected native void stop();

    protected native void sendProtobufMessage(byte[] buffer);

    // Called from native code
    protected void onError(String reason) {
        NativeSession.onError(reason);
    }

    // Called from native code with a serialized response
    protected void receiveProtobufPose(byte[] buffer) {
        try {
            long now = System.currentTimeMillis();
            Responses.Response response = Responses.Response.parseFrom(buffer);
            // Milliseconds between the response's timestamp and its arrival, narrowed to int; for
            // example, a timestamp of 940 and a now of 1000 give a ping of 60.
            int ping = (int)(now-response.getTimestamp());
            Responses.Response withPing = Responses.Response.newBuilder(response).setPing(ping).setProvider(CommonTypes.Provider.INPHONE).build();
            session.listener.onResponse(withPing);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }
}
