/*
 * Assembles a building's full cartography from one JSON document: the building, floors, events,
 * indoor and exterior POIs and the route graph. Each part is read by its own parser and joined in
 * InternalBuildingInfo.Builder. The building is parsed first because its identifier becomes the
 * first field of every route node's Point. A missing paths object gives an empty route graph.
 */
package es.zaltaren.sdk.communication.remote.parsers.cartography;

import es.zaltaren.sdk.communication.internal.parsers.json.ExteriorPoiParsers;
import es.zaltaren.sdk.communication.internal.parsers.json.FloorParsers;
import es.zaltaren.sdk.communication.internal.parsers.json.PointOfInterestParsers;
import es.zaltaren.sdk.communication.parsers.JsonUtils;
import es.zaltaren.sdk.communication.parsers.ListParser;
import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.communication.parsers.PointOfInterest;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.internal.InternalBuildingInfo;
import es.zaltaren.sdk.model.cartography.internal.RouteData;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BuildingInfoParsers {
    private BuildingInfoParsers() {
    }

    /**
     * {"building":{..}, "floors":[..], "points_of_interest":[..], "exterior_pois":[..], "events":[..],
     * "paths":{"nodes":[{"id","floor_id","x","y","lat","lng"}], "edges":[{"from","to","accessible"}]}}.
     */
    public static final class BuildingInfoParser implements Parser<InternalBuildingInfo> {
        @Override
        public InternalBuildingInfo parse(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            // Parsed before the rest because parsePaths needs building.getIdentifier().
            Building building = new BuildingParsers.BuildingParser().parse(json.getString("building"));
            return new InternalBuildingInfo.Builder(building,
                    new FloorParsers.FloorsParser().parse(json.getString("floors")),
                    new PointOfInterest.PoiListParser().parse(JsonUtils.optString(json, "events", null)),
                    parsePaths(building.getIdentifier(), json.optJSONObject("paths")))
                    .indoorPois(new ListParser<>(new PointOfInterestParsers.IndoorPoiParser())
                            .parse(JsonUtils.optString(json, "points_of_interest", null)))
                    .outdoorPois(new ListParser<>(new ExteriorPoiParsers.ExteriorPoiParser())
                            .parse(JsonUtils.optString(json, "exterior_pois", null)))
                    .build();
        }

        private static RouteData parsePaths(String buildingId, JSONObject paths) throws JSONException {
            List<RouteData.Node> nodes = new ArrayList<>();
            List<RouteData.Edge> edges = new ArrayList<>();
            // With no paths object both lists stay empty. When paths is present, both nodes and
            // edges must be present, or getJSONArray throws.
            JSONArray nodeArray = paths == null ? new JSONArray() : paths.getJSONArray("nodes");
            for (int i = 0; i < nodeArray.length(); i++) {
                JSONObject node = nodeArray.getJSONObject(i);
                // Each node's Point takes the building identifier as its first field. Both
                // coordinate pairs are required.
                nodes.add(new RouteData.Node(node.getString("id"), new Point(buildingId, node.getString("floor_id"),
                        new Coordinate(node.getDouble("lat"), node.getDouble("lng")),
                        new CartesianCoordinate(node.getDouble("x"), node.getDouble("y")))));
            }
            JSONArray edgeArray = paths == null ? new JSONArray() : paths.getJSONArray("edges");
            for (int i = 0; i < edgeArray.length(); i++) {
                JSONObject edge = edgeArray.getJSONObject(i);
                edges.add(new RouteData.Edge(edge.getString("from"), edge.getString("to"),
                        edge.optBoolean("accessible", true)));
            }
            return new RouteData(nodes, edges);
        }
    }
}
