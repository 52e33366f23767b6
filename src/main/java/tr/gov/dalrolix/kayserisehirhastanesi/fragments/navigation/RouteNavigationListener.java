/*
 * Receives the navigation SDK's callbacks for one route and drives the hosting NavigationFragment
 * from them. On each progress update, onProgress picks the indication to announce and posts
 * RouteResetEvent messages on the EventBus. It then shows nearby floor events, moves the user
 * marker and camera, and checks whether the user keeps getting closer to the goal. The listener
 * keeps per-route state (the current indication, the last step id, the best distance and several
 * counters) so that each update is judged against earlier ones. Arrival and repeated off-route
 * reports run the same teardown and then show different dialogs, and all dialogs are posted to the
 * activity's UI thread.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.navigation.NavigationListener;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import app.media.util.AppUtils;
import app.core.indoor.lib.data.managers.CartographyManager;

import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import tr.gov.dalrolix.kayserisehirhastanesi.models.events.RouteResetEvent;

class RouteNavigationListener implements NavigationListener {
    final NavigationFragment fragment;

    /**
     * Distance to the goal when the route started; it only seeds bestDistance.
     */
    final double initialDistance;
    final Route route;
    final Poi destination;
    /**
     * The indication being followed, replaced only when the user's step passes its last step
     * index.
     */
    Indication indication;
    /**
     * True until the next indication has been posted for the current one; it re-arms when a new
     * indication is adopted.
     */
    boolean announcing;
    /**
     * Highest step id seen so far; updates with a lower step id skip the announcement logic.
     */
    int lastStepId;
    /**
     * Smallest distance to goal seen; a reading counts as progress only when it is below this
     * value.
     */
    double bestDistance;
    /**
     * outsideCount counts off-route callbacks and is reset only when it triggers a teardown;
     * stuckCount counts readings more than 15 above bestDistance since the last improvement.
     */
    int outsideCount, stuckCount;
    /**
     * Number of position updates since the camera last recentred.
     */
    int cameraFrames = 0;

    RouteNavigationListener(NavigationFragment navigationFragment, final Route route,
                            final double initialDistance, final Poi destinationPoi) {
        this.fragment = navigationFragment;
        this.route = route;
        this.initialDistance = initialDistance;
        destination = destinationPoi;
        // Requires the route to have at least one indication, because get(0) fails on an empty
        // list.
        indication = route.getIndications().get(0);

        announcing = true;
        lastStepId = 0;
        bestDistance = initialDistance;
        outsideCount = 0;
        stuckCount = 0;
    }

    /**
     * Any reading below bestDistance resets stuckCount. A reading more than 15 above the best adds
     * one, and readings within 15 leave it unchanged. For example, with a best of 40, the readings
     * 56, 57, 58, 59 and 60 bring stuckCount to 5, and from the next call on the breach dialog is
     * posted with that call's reading and indication instead of tracking.
     */
    private void updateDistance(final Indication indication,
                                  final double distanceToGoal) {
        if (stuckCount < 5) {
            if (bestDistance > distanceToGoal) {
                stuckCount = 0;
                bestDistance = distanceToGoal;
            } else if (Math.abs(distanceToGoal - bestDistance) > 15) {
                stuckCount++;
            }
        } else {
            fragment.getActivity().runOnUiThread(new DirectionBreachDialogRunnable(this, distanceToGoal, indication));
        }
    }

    /**
     * Events are looked up by the point's floor and fire when the point lies inside their radius.
     * The spoken text is the event's custom field keyed by the language string, or else an
     * instruction built from the indication.
     */
    private void announceEvents(final Point point, final Indication indication) {
        Set<ZaltarenEvent> list = fragment.floorEvents.get(point.getFloorIdentifier());
        if (list != null) {
            Iterator<ZaltarenEvent> it = list.iterator();
            while(it.hasNext()) {
                ZaltarenEvent zaltarenEvent = it.next();
                final double distance = AppUtils.distanceToPoint(zaltarenEvent.getX(), zaltarenEvent.getY(),point);
                if (distance < zaltarenEvent.getRadius()) {
                    Element doc = Jsoup.parse(zaltarenEvent.getHtml()).body(); //Attempts to extract the image url
                    Element img = doc.select("img").first();
                    String bannerMessageKey = fragment.language.toString();
                    String audioMessage = zaltarenEvent.getCustomFields().get(bannerMessageKey);

                    if(audioMessage==null)
                        audioMessage = AppUtils.buildInstruction(fragment.getActivity(),fragment.language,indication);
                    // Only events whose HTML contains an img are shown and spoken. Those events
                    // are removed from the fragment's shared set through the iterator, so each
                    // fires once, while image-less events stay and are rechecked on every update.
                    if (img != null) {
                        final String imageURL = img.attr("src");
                        fragment.getActivity().runOnUiThread(new MessageDialogRunnable(this, audioMessage, imageURL));
                        fragment.speechHelper.speak(audioMessage, zaltarenEvent.getId());
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * The marker moves on every update. The camera recentres with tilt 45 only after more than 3
     * updates since the last move and only while cameraMode is 0.
     */
    private void updateCamera(final Point point, final RouteStep step) {
        if (fragment.userMarker != null) {
            fragment.animateMarker(fragment.userMarker, fragment.userMarker.getPosition(), new LatLng(point.getCoordinate().getLatitude(),
                    point.getCoordinate().getLongitude()));
            // The counter keeps rising while cameraMode is not 0, so the camera moves on the
            // first update after the state returns to 0.
            if (cameraFrames > 3 && fragment.cameraMode.get() == 0) {
                // Follow the user with the camera after a few position updates
                cameraFrames = 0;
                // A cameraMode of 1 stops later updates from starting another animation until
                // cameraMode is set back to 0.
                fragment.cameraMode.set(1);

                LatLng center = new LatLng(point.getCoordinate().getLatitude(),
                        point.getCoordinate().getLongitude());
                // The builder starts from the current camera, so the zoom is kept and only the
                // target, bearing and tilt change.
                CameraPosition.Builder builder = CameraPosition.builder(
                        fragment.googleMap.getCameraPosition());
                builder.target(center);
                builder.zoom(fragment.googleMap.getCameraPosition().zoom);
                builder.bearing(fragment.computeBearing(step));
                builder.tilt(45);
                CameraPosition position = builder.build();
                fragment.googleMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(position), new CameraMoveListener(this));
            } else {
                // Not ready yet
                cameraFrames++;
            }
        }
    }

    /**
     * Linear search for the first indication whose inclusive step range contains stepId. For
     * example, with ranges 0–3 and 4–7, step 4 returns the second one. Indication.EMPTY means no
     * range matched.
     */
    public Indication findIndication(final int stepId) {
        for (int i = 0; i < route.getIndications().size(); i++) {
            if (stepId >= route.getIndications().get(i).getStepIdxOrigin() && stepId <= route.getIndications().get(i).getStepIdxDestination()) {
                return route.getIndications().get(i);
            }
        }
        return Indication.EMPTY;
    }

    @Override
    public void onDestinationReached() {
        // SDK updates are stopped before the fragment's route state, markers and overlay are
        // cleared. The floor of the current level is then shown again and the success dialog is
        // posted.
        ZaltarenSdk.navigationManager().removeUpdates();
        EventBus.getDefault().post(new RouteResetEvent());
        fragment.currentNavigation = null;
        fragment.navigationState.set(1);
        fragment.clearRoute();
        fragment.clearPoiMarkers();
        fragment.routeOverlay.clear();
        fragment.destination = null;
        fragment.routeMarkers.clear();
        fragment.updateNavigationViews();
        final Floor floor = CartographyManager.getInstance().getFloorByLevel(fragment.currentLevel.get());
        fragment.showFloor(floor);
        fragment.getActivity().runOnUiThread(new SuccessDialogRunnable(this));
    }

    @Override
    public void onProgress(NavigationProgress navigationProgress) {
        final RouteStep currentStep = navigationProgress.getRouteStep();
        Indication currentIndication = navigationProgress.getCurrentIndication();
        // When the SDK reports END while the user is still inside an indication's step range, a
        // GO_AHEAD/STRAIGHT indication is built from the current step to that range's end. Its
        // distance is summed over those steps: current step 5 of 3, plus steps 6 and 7 of 2 and 4,
        // gives 9.
        if (Indication.END.equals(currentIndication)) {
            final Indication indication = findIndication(currentStep.getId());
            if (Indication.EMPTY.equals(indication)) {
                // With no containing indication, the whole update is skipped, including events,
                // camera and distance tracking.
                return;
            }
            double distance = currentStep.getDistance();
            for (int i = currentStep.getId() + 1;
                 i <= indication.getStepIdxDestination(); i++) {
                distance += route.getStep(i).getDistance();
            }
            currentIndication = (new Indication.Builder())
                    .setStepIdxOrigin(currentStep.getId())
                    .setStepIdxDestination(
                            indication.getStepIdxDestination())
                    .setDistance(distance)
                    .setInstructionType(Indication.Action.GO_AHEAD)
                    .setOrientationType(Indication.Orientation.STRAIGHT)
                    .setDistanceToNextLevel(
                            indication.getDistanceToNextLevel())
                    .setOrientation(indication.getOrientation())
                    .build();
        }
        if (currentStep.getId() >= lastStepId) {
            lastStepId = currentStep.getId();
            // Once the step moves past the stored indication's last step, the new indication is
            // adopted, announcing is re-armed and the new indication is posted.
            if (indication.getStepIdxDestination() < currentStep.getId()) {
                announcing = true;
                indication = currentIndication;
                EventBus.getDefault().post(new RouteResetEvent(route, indication, fragment.language));
            } else {
                // Otherwise the next indication is posted once, when the current indication's
                // remaining distance drops below the threshold. The threshold is 8, or 16 if
                // either indication is a floor change. For example, a remaining 12 with a floor
                // change next is posted now, but would wait while it is 8 or more otherwise.
                if (announcing && !Indication.Action.END.equals(currentIndication.getIndicationType())) {
                    final Indication nextIndication = navigationProgress.getNextIndication();
                    double threshold = 8;
                    if (Indication.Action.CHANGE_FLOOR.equals(currentIndication.getIndicationType())
                            || Indication.Action.CHANGE_FLOOR.equals(
                            nextIndication.getIndicationType())) {
                        threshold = 16;
                    }
                    if (currentIndication.getDistance() < threshold) {
                        announcing = false;
                        EventBus.getDefault().post(new RouteResetEvent(route, nextIndication, fragment.language));
                    }
                }
            }
        }
        // These run on every update that reaches this point, whatever the step order.
        announceEvents(navigationProgress.getClosestPointInRoute(), currentIndication);
        updateCamera(navigationProgress.getClosestPointInRoute(), currentStep);
        updateDistance(currentIndication, navigationProgress.getDistanceToGoal());
    }

    @Override
    public void onUserOutsideRoute() {
        // Allow 5 out-of-route updates before resetting the navigation
        if (++outsideCount > 5) {
            outsideCount = 0;

            ZaltarenSdk.navigationManager().removeUpdates();
            EventBus.getDefault().post(new RouteResetEvent());
            fragment.currentNavigation = null;
            fragment.navigationState.set(1);
            fragment.clearRoute();
            fragment.clearPoiMarkers();
            fragment.routeOverlay.clear();
            fragment.destination = null;
            fragment.routeMarkers.clear();
            fragment.updateNavigationViews();
            final Floor floor = CartographyManager.getInstance().getFloorByLevel(fragment.currentLevel.get());
            fragment.showFloor(floor);
            // The same teardown as arrival runs first, then the route-breach dialog is shown
            // instead of the success dialog.
            fragment.getActivity().runOnUiThread(new RouteBreachDialogRunnable(this));
        }
    }
}
