/*
 * Process-wide singleton that needs init before use, since the paths and downloads read modelsDir
 * and apiClient. retrieveModelForBuilding checks calibration and any existing model file, then
 * lists every chunk followed by the model file. download then fetches them one request at a time,
 * starting the next from each success callback, so files are written strictly in order.
 * deleteBuildingModel removes the building directory recursively.
 */
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.communication.endpoints.ApiClient;
import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.location.building.BuildingModel;
import es.zaltaren.sdk.v1.ZaltarenModelTask.ModelOfBuildingTaskCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the buildings' positioning models on the device: for building B, the model file is
 * models/B/model.bin (the last term of its URL) and the chunks are models/B/chunks/N.
 */
public final class ZaltarenDataManager {
    private static final ZaltarenDataManager INSTANCE = new ZaltarenDataManager();
    /**
     * Volatile so the values set by init are seen by the threads running the download callbacks.
     */
    private volatile File modelsDir;
    private volatile ApiClient apiClient;

    private ZaltarenDataManager() {
    }

    public static ZaltarenDataManager getZaltarenDataManager() {
        return INSTANCE;
    }

    public void init(File modelsDir, ApiClient apiClient) {
        this.modelsDir = modelsDir;
        this.apiClient = apiClient;
    }

    public File buildingModelDir(String buildingId) {
        return new File(modelsDir, buildingId);
    }

    /** Downloads the model file and its chunks; an existing model is kept unless overwrite is set. */
    public void retrieveModelForBuilding(BuildingModel model, boolean overwrite, FetchOptions options,
            ModelOfBuildingTaskCallback callback) {
        if (!model.calibrated) {
            callback.onError(model.identifier, ModelOfBuildingTaskCallback.ErrorType.NOT_CALIBRATED);
            return;
        }
        File dir = buildingModelDir(model.buildingIdentifier);
        File modelFile = new File(dir, model.fileUrl.getLastTerm());
        // The model file is downloaded after all of its chunks, so a run that fails partway does
        // not create it and the next call starts over.
        if (!overwrite && modelFile.exists()) {
            callback.onFinish(model.identifier);
            return;
        }
        callback.onAddedToQueue(model.identifier);
        // Copied so the model's own list is not extended; urls and files stay index-aligned, with
        // the model file last.
        List<URL> urls = new ArrayList<>(model.chunkUrls);
        List<File> files = new ArrayList<>();
        for (URL url : urls) {
            files.add(new File(dir, "chunks/" + url.getLastTerm()));
        }
        urls.add(model.fileUrl);
        files.add(modelFile);
        callback.onStarted(model.identifier);
        download(model, urls, files, 0, callback);
    }

    private void download(final BuildingModel model, final List<URL> urls, final List<File> files, final int index,
            final ModelOfBuildingTaskCallback callback) {
        if (index == urls.size()) {
            callback.onFinish(model.identifier);
            return;
        }
        apiClient.request("GET", urls.get(index).asStringURL(), null, new ApiClient.BodyCallback() {
            @Override
            public void onBody(byte[] body) {
                try {
                    files.get(index).getParentFile().mkdirs();
                    Files.write(files.get(index).toPath(), body);
                } catch (IOException e) {
                    // A write failure is reported like a failed request, as DOWNLOAD_FAILED, and
                    // the remaining files are not fetched.
                    onFailure(new Error(0, e.getMessage()));
                    return;
                }
                // Fraction of files done, e.g. 3 chunks plus the model make 4 files, so the first
                // success reports 0.25 and the last 1.0.
                callback.onStep(model.identifier, ZaltarenModelTask.ProcessingSteps.DOWNLOADING,
                        (index + 1f) / urls.size());
                download(model, urls, files, index + 1, callback);
            }

            @Override
            public void onFailure(Error error) {
                callback.onError(model.identifier, ModelOfBuildingTaskCallback.ErrorType.DOWNLOAD_FAILED);
            }
        });
    }

    /** Removes the stored model of the building. */
    public void deleteBuildingModel(String buildingId) {
        delete(buildingModelDir(buildingId));
    }

    /**
     * Depth-first: children go before their directory, because File.delete fails on a non-empty
     * one; listFiles is null for plain files, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
