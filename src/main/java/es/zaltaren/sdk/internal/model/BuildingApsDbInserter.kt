package es.zaltaren.sdk.internal.model

import es.zaltaren.sdk.internal.db.ApsDao
import es.zaltaren.sdk.internal.db.ApsEntry
import es.zaltaren.sdk.internal.debug.DebugLog
import es.zaltaren.sdk.v1.proto.BuildingApsProto.BuildingAps
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * All DAO work runs on this object's own scope, on Dispatchers.Default by default, so each insert
 * call returns before the database is written.
 */
class BuildingApsDbInserter private constructor(
    private val dao: ApsDao,
    context: CoroutineContext
) : CoroutineScope {
    constructor(dao: ApsDao) : this(
        dao,
        // One at a time, so that the delete and insert of two calls for one building never interleave.
        Dispatchers.Default.limitedParallelism(1)
    )

    // A failed call is logged and leaves the scope alive, so later insert calls still run.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + context +
        CoroutineExceptionHandler { _, e -> DebugLog.log("Aps insert failed: $e") })

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    // Replaces the stored aps of the building with its ble and wifi aps
    fun insert(buildingAps: BuildingAps) {
        launch {
            // The delete runs before the insert in the same coroutine, so the building's rows are
            // replaced, not appended to.
            dao.deleteByBuilding(buildingAps.identifier.toString())
            val apsList = ArrayList<ApsEntry>()
            val buildingId = buildingAps.identifier.toString()
            for (ble in buildingAps.bleList) {
                apsList.add(ApsEntry(buildingId, "ble", ble.id))
            }
            for (wifi in buildingAps.wifiList) {
                apsList.add(ApsEntry(buildingId, "wifi", wifi.id))
            }
            DebugLog.log("Inserting aps for building ${buildingAps.identifier} - ${apsList.size}")
            dao.insert(apsList)
            DebugLog.log("ModelAps table size: ${dao.getAll().size}")
        }
    }

    // Replaces the stored aps of every building present in the entries
    fun insert(apsEntries: List<ApsEntry>) {
        launch {
            // The set clears each building once, however many entries it has.
            val buildingIds: Set<String> = apsEntries.map { it.buildingIdentifier }.toSet()
            for (buildingId in buildingIds) {
                dao.deleteByBuilding(buildingId)
            }
            // This insert waits until every delete is done, so no later delete removes the new
            // rows.
            dao.insert(apsEntries)
            DebugLog.log("ModelAps table size: ${dao.getAll().size}")
        }
    }
}
