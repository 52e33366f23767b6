/*
 * Data holder for an event whose fields are filled from outside; the floor, coordinate and radius
 * getters read positionArea, so they throw NullPointerException while it is unset.
 */
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.model.cartography.Circle;

import java.util.Map;

/** A building event: HTML shown when the device comes within the position area. */
public class ZaltarenEvent {
    private int id;
    protected String name;
    protected String info;
    protected Circle conversionArea;
    protected Map<String, String> customFields;
    protected Circle positionArea;
    protected Circle conversionCircle;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns info; the class has no separate HTML field.
     */
    public String getHtml() {
        return info;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public String getFloor_id() {
        return positionArea.getCenter().getFloorIdentifier();
    }

    public double getX() {
        return positionArea.getCenter().getCartesianCoordinate().getX();
    }

    public double getY() {
        return positionArea.getCenter().getCartesianCoordinate().getY();
    }

    public float getRadius() {
        return positionArea.getRadius();
    }
}
