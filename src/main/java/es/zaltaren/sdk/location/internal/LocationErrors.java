/*
 * Creates the positioning errors for a request that has no buildings or no positioning model, with
 * codes 1001 and 1002.
 */
package es.zaltaren.sdk.location.internal;

import es.zaltaren.sdk.error.Error;

public final class LocationErrors {
    private LocationErrors() {
    }

    public static Error noBuildings() {
        return new Error(1001, "No buildings available");
    }

    public static Error noBuildingModel() {
        return new Error(1002, "The building has no positioning model");
    }
}
