/*
 * Bridges an Android caller to ZaltarenSdk's communication manager: load requests a building's
 * info and maps the Handler outcome onto Callback, splitting failures by error code into a missing
 * connection and other errors.
 */
package lib.app.shared.core.data.loaders;

import android.content.Context;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.utils.Handler;

/**
 * Fetches a building with its floors, POIs and events through the SDK
 */
public class BuildingInfoLoader {

    /**
     * SDK error code of a failed connection
     */
    private static final int NO_CONNECTION = 3001;

    /**
     * Told on the main thread, once per load
     */
    public interface Callback {
        void onNoInternetConnection();

        void onSuccess(BuildingInfo buildingInfo);

        void onError(String error);
    }

    public BuildingInfoLoader() {
    }

    public void load(Context context, Building building, final Callback callback) {
        boolean queued = ZaltarenSdk.communicationManager().fetchBuildingInfo(building.getIdentifier(), new Handler<BuildingInfo>() {
            @Override
            public void onSuccess(BuildingInfo buildingInfo) {
                callback.onSuccess(buildingInfo);
            }

            @Override
            public void onFailure(Error error) {
                // Only NO_CONNECTION maps to onNoInternetConnection; every other code passes on
                // its message.
                if (error.getCode() == NO_CONNECTION) {
                    callback.onNoInternetConnection();
                } else {
                    callback.onError(error.getMessage());
                }
            }
        });
        // When the manager does not accept the request, onError is sent here with a message naming
        // the building.
        if (!queued) {
            callback.onError("Building info can not be requested for " + building.getIdentifier());
        }
    }
}
