/*
 * Finds a building's downloaded model file inside the folder that ZaltarenDataManager gives for
 * that building.
 */
package es.zaltaren.sdk.communication.storage;

import es.zaltaren.sdk.v1.ZaltarenDataManager;

import java.io.File;

/**
 * Where the positioning models downloaded by {@link ZaltarenDataManager} lie: the model of building B
 * is the one file in B's model folder (named by the last term of its URL), its chunks are in the
 * folder's "chunks" subfolder.
 */
public class FileStore {

    /** The model file of the building; a file that does not exist when no model was downloaded. */
    public File getModelFile(String modelIdentifier) {
        File dir = ZaltarenDataManager.getZaltarenDataManager().buildingModelDir(modelIdentifier);
        // Only plain files are listed, so the "chunks" subfolder is never taken for the model.
        // listFiles returns null when the folder does not exist or cannot be read.
        File[] files = dir.listFiles(File::isFile);
        // With no file found, a "model" path in the folder is returned so callers get a File whose
        // exists() is false, not null.
        return files != null && files.length > 0 ? files[0] : new File(dir, "model");
    }
}
