/*
 * Holds only the step and callback types of a model download. ZaltarenDataManager calls
 * onAddedToQueue, onStarted and onStep, then onFinish or onError; it calls onFinish or onError
 * alone when it downloads nothing.
 */
package es.zaltaren.sdk.v1;

/** The download of a building's positioning model. */
public final class ZaltarenModelTask {
    private ZaltarenModelTask() {
    }

    public enum ProcessingSteps {
        DOWNLOADING
    }

    /** Progress of a model task; every call names the model. */
    public interface ModelOfBuildingTaskCallback {
        enum ErrorType {
            NOT_CALIBRATED, DOWNLOAD_FAILED
        }

        void onAddedToQueue(String identifier);

        void onStarted(String identifier);

        void onFinish(String identifier);

        void onError(String identifier, ErrorType errorType);

        void onCancel(String identifier);

        void onStep(String identifier, ProcessingSteps step, float progress);
    }
}
