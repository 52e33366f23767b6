/*
 * Locates a model's chunk directory as the chunks folder beside the file FileStore gives for the
 * model's identifier, and lists the chunk names found there.
 */
package es.zaltaren.sdk.utils.files;

import es.zaltaren.sdk.communication.storage.FileStore;
import es.zaltaren.sdk.model.location.positioning.PositioningModel;

import java.io.File;
import java.util.ArrayList;

/** The numbered chunk files of a positioning model, beside its model file. */
public class ModelFiles {
    public final File directory;

    public ModelFiles(PositioningModel model, FileStore store) {
        directory = new File(store.getModelFile(model.identifier).getParentFile(), "chunks");
    }

    /** The chunks' names; only decimal names are chunks (an empty list when there are none). */
    public ArrayList<String> listFileNames() {
        ArrayList<String> names = new ArrayList<>();
        // File.list returns null when the directory is missing or unreadable, which yields the
        // empty list.
        String[] all = directory.list();
        if (all != null) {
            for (String name : all) {
                // At most nine digits, so every accepted name stays below Integer.MAX_VALUE.
                if (name.matches("[0-9]{1,9}")) {
                    names.add(name);
                }
            }
        }
        return names;
    }
}
