/*
 * Immutable selection with three slots. Each public constructor fills exactly one slot, either the
 * POI or the category, and leaves the others null. Given a non-null argument, the kind of
 * selection shows by which getter returns non-null.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.events;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

/**
 * A target chosen on the search page: one POI or a POI category (an amenity); no page posts a point
 */
public class PoiSelectedEvent {

    private final Poi poi;
    private final Point point;
    private final PoiCategory category;

    public PoiSelectedEvent(Poi poi) {
        this(poi, null, null);
    }

    public PoiSelectedEvent(PoiCategory category) {
        this(null, null, category);
    }

    /**
     * This constructor is private so that callers cannot fill more than one slot.
     */
    private PoiSelectedEvent(Poi poi, Point point, PoiCategory category) {
        this.poi = poi;
        this.point = point;
        this.category = category;
    }

    public Poi getPoi() {
        return poi;
    }

    /**
     * Always null, because both public constructors pass null for the point.
     */
    public Point getPoint() {
        return point;
    }

    public PoiCategory getCategory() {
        return category;
    }
}
