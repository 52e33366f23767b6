/*
 * Owns one native core and prepares what it receives. loadModel turns the model file and its
 * numbered data files into absolute paths for the core, and sendMessage serializes messages for
 * it. The file store must be set before loadModel runs, and the listener must be set before the
 * core delivers responses.
 */
package es.zaltaren.sdk.v1.provider.inphone;

import es.zaltaren.sdk.communication.storage.FileStore;
import es.zaltaren.sdk.model.location.positioning.PositioningModel;
import es.zaltaren.sdk.utils.files.ModelFiles;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.provider.common.ProviderListener;

import java.util.ArrayList;
import java.util.Collections;

final class NativeSession {

    private static final String TAG = NativeCore.class.getSimpleName();

    final void stop() {
        core.stop();
    }

    // Errors reported by the native core are ignored
    static void onError(String reason) {
    }

    final void loadModel(PositioningModel model) {
        ModelFiles finder = new ModelFiles(model, fileStore);
        String modelPath = fileStore.getModelFile(model.identifier).getAbsolutePath();
        String directoryPath = finder.directory.getAbsolutePath();
        ArrayList<String> names = finder.listFileNames();
        String[] filenames = new String[names.size()];
        // File names are numbers; pass them to the native core in numeric order
        ArrayList<Integer> numbers = new ArrayList<>();
        for (String name : names) {
            // A name that is not an integer throws NumberFormatException, and nothing is passed to
            // the core.
            numbers.add(Integer.valueOf(name));
        }
        // The numeric sort orders by value: names 10, 2 and 1 become paths ending in /1, /2 and
        // /10, where a string sort would give 1, 10, 2.
        Collections.sort(numbers);
        ArrayList<String> sortedNames = new ArrayList<>();
        for (Integer number : numbers) {
            sortedNames.add(String.valueOf(number));
        }
        for (int i = 0; i < sortedNames.size(); i++) {
            filenames[i] = directoryPath + "/" + sortedNames.get(i);
        }
        core.load(modelPath, filenames);
    }

    final void sendMessage(Messages.ZaltarenMessage message) {
        core.sendProtobufMessage(message.toByteArray());
    }

    private NativeCore core;

    FileStore fileStore;
    ProviderListener listener;

    NativeSession() {
        core = new NativeCore(this);
    }
}
