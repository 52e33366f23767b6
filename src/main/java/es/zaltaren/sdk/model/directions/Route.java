/*
 * Holds its request, steps and indications as given. getStep indexes the step list directly, and
 * getDistance adds up the steps' metres again on every call. For example, steps of 4.5, 0 and 3
 * metres give 7.5, and an empty route gives 0.
 */
package es.zaltaren.sdk.model.directions;

import java.util.List;

/** A way through a building: its steps from origin to destination and the indications that cover them. */
public class Route {
    private final DirectionsRequest request;
    private final List<RouteStep> steps;
    private final List<Indication> indications;

    public Route(DirectionsRequest request, List<RouteStep> steps, List<Indication> indications) {
        this.request = request;
        this.steps = steps;
        this.indications = indications;
    }

    public DirectionsRequest getRequest() {
        return request;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    /**
     * Throws IndexOutOfBoundsException for any index outside the list, such as the -1 carried by
     * Indication.EMPTY.
     */
    public RouteStep getStep(int index) {
        return steps.get(index);
    }

    public List<Indication> getIndications() {
        return indications;
    }

    /** Metres on the floor plans. */
    public double getDistance() {
        double total = 0;
        for (RouteStep step : steps) {
            total += step.getDistance();
        }
        return total;
    }
}
