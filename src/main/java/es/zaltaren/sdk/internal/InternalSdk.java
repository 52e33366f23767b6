/*
 * Gives the SDK's own classes static access to the data manager and to one process-wide Options
 * object.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.v1.ZaltarenDataManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** SDK-wide services for the SDK's own classes. */
public final class InternalSdk {
    /**
     * Created when the class loads, so every caller shares the same options for the life of the
     * process.
     */
    private static final Options OPTIONS = new Options();

    private InternalSdk() {
    }

    public static ZaltarenDataManager dataManager() {
        return ZaltarenDataManager.getZaltarenDataManager();
    }

    public static Options options() {
        return OPTIONS;
    }

    public static final class Options {
        /**
         * A ConcurrentHashMap lets pairs be set on one thread while uploads read them on another;
         * it rejects null keys and null values.
         */
        private final Map<String, Object> realtimeVolatileData = new ConcurrentHashMap<>();

        /** Extra key/value pairs sent with every uploaded position (empty unless set). */
        public Map<String, Object> realtimeVolatileData() {
            return realtimeVolatileData;
        }
    }
}
