/*
 * One row of model_aps held in memory, as written by ApsDao.insert and read by getAll.
 */
package es.zaltaren.sdk.internal.db;

/** One access point of a building's model: type "wifi" or "ble" and its numeric code. */
public final class ApsEntry {
    public final String buildingIdentifier;
    public final String type;
    /**
     * The access point's numeric code, stored in the ap_id column.
     */
    public final long id;

    public ApsEntry(String buildingIdentifier, String type, long id) {
        this.buildingIdentifier = buildingIdentifier;
        this.type = type;
        this.id = id;
    }
}
