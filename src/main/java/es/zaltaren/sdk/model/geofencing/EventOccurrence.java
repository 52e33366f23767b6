/*
 * Mutable record of one event showing. eventId and phoneId are fixed at creation, the id is set
 * later through setId, and the click and conversion times are stamped with the current time when
 * they happen.
 */
package es.zaltaren.sdk.model.geofencing;

import java.util.Date;

/** One showing of an event on this device; the server gives it an id, then clicks and conversions follow. */
public class EventOccurrence {
    /**
     * -1 means no id has been assigned yet; hasId accepts any value of 0 or more, so 0 counts as a
     * real id.
     */
    private int id = -1;
    private final int eventId;
    private final long phoneId;
    private Date whenClicked;
    private Date whenConverted;

    public EventOccurrence(int eventId, long phoneId) {
        this.eventId = eventId;
        this.phoneId = phoneId;
    }

    public boolean hasId() {
        return id >= 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventId() {
        return eventId;
    }

    public long getPhoneId() {
        return phoneId;
    }

    public boolean isClicked() {
        return whenClicked != null;
    }

    /**
     * Stamps the current time. A second call overwrites the earlier time, so the last click is the
     * one kept, and isClicked is true from the first call onward.
     */
    public void clickedNow() {
        whenClicked = new Date();
    }

    public Date getWhenClicked() {
        return whenClicked;
    }

    public boolean isConverted() {
        return whenConverted != null;
    }

    public void convertedNow() {
        whenConverted = new Date();
    }

    public Date getWhenConverted() {
        return whenConverted;
    }
}
