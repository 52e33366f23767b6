/*
 * The two follow-ups to an event showing that EventOccurrence records: a click and a conversion.
 */
package es.zaltaren.sdk.model.geofencing;

public enum EventAction {
    EVENT_CLICKED, EVENT_CONVERTED
}
