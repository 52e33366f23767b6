/*
 * Names the model to load by its building's identifier, which the constructor stores unchanged;
 * ModelFiles finds the stored chunk files through it.
 */
package es.zaltaren.sdk.model.location.positioning;

/** The positioning model that the in-phone engine loads: that of the building it is named after. */
public class PositioningModel {
    public final String identifier;

    public PositioningModel(String buildingIdentifier) {
        identifier = buildingIdentifier;
    }
}
