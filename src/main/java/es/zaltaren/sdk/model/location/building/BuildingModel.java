/*
 * Immutable description of a building's positioning model; ZaltarenDataManager stores the file at
 * fileUrl after those at chunkUrls, and skips models whose calibrated flag is false.
 */
package es.zaltaren.sdk.model.location.building;

import es.zaltaren.sdk.model.URL;

import java.util.List;

/** The positioning model of a building: its main file and numbered chunk files. */
public final class BuildingModel {
    public final String identifier;
    public final String buildingIdentifier;
    public final int version;
    public final boolean calibrated;
    public final URL fileUrl;
    public final List<URL> chunkUrls;

    public BuildingModel(String identifier, String buildingIdentifier, int version, boolean calibrated,
            URL fileUrl, List<URL> chunkUrls) {
        this.identifier = identifier;
        this.buildingIdentifier = buildingIdentifier;
        this.version = version;
        this.calibrated = calibrated;
        this.fileUrl = fileUrl;
        // The list is stored as given, not copied, so later changes by the caller show through.
        this.chunkUrls = chunkUrls;
    }
}
