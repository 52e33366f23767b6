/*
 * Builds the SDK's REST URLs as a tree of Endpoint nodes rooted at one base URL. Each node keeps
 * only its own segment and a link to its parent, so a full URL is put together on demand by
 * walking up the chain and joining the segments with "/". Segments holding %s placeholders are
 * filled by String.format when format is called with arguments. Because nothing is cached,
 * changing the root's path through setBaseUrl moves every derived endpoint to the new host at
 * once.
 */
package es.zaltaren.sdk.communication.endpoints;

public final class ApiEndpoints {
    public static final Endpoint baseUrl;
    public static final Endpoint apiV1;

    public static final Endpoint signIn;
    public static final Endpoint signOut;
    public static final Endpoint accessTokens;
    public static final Endpoint accessTokensApiKey;
    public static final Endpoint organizationAuth;

    public static final Endpoint poiCategories;
    public static final Endpoint poiCategoriesSelected;
    public static final Endpoint poiCategoriesNormal;

    public static final Endpoint projects;
    public static final Endpoint project;

    public static final Endpoint events;
    public static final Endpoint floors;
    public static final Endpoint pointsOfInterest;
    public static final Endpoint exteriorPois;
    public static final Endpoint paths;

    public static final Endpoint buildingSimFiles;

    public static final Endpoint realtimeMetadata;

    public static final Endpoint calibrations;
    public static final Endpoint eventOccurrences;
    public static final Endpoint occurrenceClick;
    public static final Endpoint occurrenceConversion;
    public static final Endpoint realtimePositions;
    public static final Endpoint calibratedArea;
    public static final Endpoint wifiScans;
    public static final Endpoint bleScans;
    public static final Endpoint railWidth;
    public static final Endpoint buildingCalibrations;
    public static final Endpoint calibrationList;
    public static final Endpoint deleteCalibrations;
    public static final Endpoint floorScans;
    public static final Endpoint usedScans;
    public static final Endpoint geofencesSearch;

    public static final Endpoint model;

    static {
        baseUrl = new Endpoint("https://dashboard.zaltaren.es");

        apiV1 = baseUrl.child("/api/v1/");

        signIn = apiV1.child("/sign_in");
        signOut = apiV1.child("/sign_out");
        accessTokens = apiV1.child("/auth/access_tokens");
        accessTokensApiKey = apiV1.child("/auth/access_tokens_apikey");
        organizationAuth = apiV1.child("/auth/organizations/%s");

        poiCategories = apiV1.child("/poi_categories/");
        poiCategoriesSelected = poiCategories.child("/selected/");
        poiCategoriesNormal = poiCategories.child("/normal/");

        projects = apiV1.child("/projects/");
        // project holds only "%s", so project.format("42") first builds ".../api/v1/projects/%s"
        // and then fills it in as ".../api/v1/projects/42". events, floors and the other children
        // of project reuse that placeholder, so they also take the project id as their first
        // argument.
        project = projects.child("/%s/");

        events = project.child("/events/");
        floors = project.child("/floors/");
        pointsOfInterest = project.child("/points_of_interest/");
        exteriorPois = project.child("/exterior_pois/");
        paths = project.child("/paths/");

        buildingSimFiles = apiV1.child("/buildings/%s/sim_files");
        realtimeMetadata = apiV1.child("/realtime/metadata");

        // Query strings stay inside the segment, giving ".../api/v1/calibrations?b=%s" after the
        // join.
        calibrations = apiV1.child("/calibrations?b=%s");
        eventOccurrences = apiV1.child("events/%s/occurrences");
        occurrenceClick = apiV1.child("occurrences/%s/click");
        occurrenceConversion = apiV1.child("occurrences/%s/conversion");
        realtimePositions = apiV1.child("realtime/positions?%s");
        calibratedArea = apiV1.child("calibrations/floor/%s/calibratedArea");
        wifiScans = apiV1.child("calibrations/scans/wifi?cell_size=2&floor_id=%s");
        bleScans = apiV1.child("calibrations/scans/ble?cell_size=2&floor_id=%s");
        railWidth = apiV1.child("calibrations/rail_width/%s");
        buildingCalibrations = apiV1.child("calibrations/building/%s");
        calibrationList = apiV1.child("calibrations");
        deleteCalibrations = apiV1.child("calibrations/delete_calibrations");
        // This template has two placeholders, so format needs two arguments: the floor id first,
        // then the type.
        floorScans = apiV1.child("calibrations/scans?floor_id=%s&type=%s");
        usedScans = apiV1.child("calibrations/scans?floor_id=%s&type=%s&state=USED&state=TRAIN_USED&state=WAITING&state=TRAINING");
        geofencesSearch = apiV1.child("geofences/search?building_id=%s&page=1&size=1000000");

        model = apiV1.child("model");
    }

    /**
     * The new value is stored as given, without the slash trimming that the constructor applies,
     * and every later format call on any endpoint reads it.
     */
    public static void setBaseUrl(String baseUrl) {
        ApiEndpoints.baseUrl.path = baseUrl;
    }

    public static final class Endpoint {
        /**
         * Volatile, so a base URL set by setBaseUrl on one thread is seen by format calls on other
         * threads.
         */
        volatile String path;

        private Endpoint parent;

        private Endpoint(Endpoint parent, String segment) {
            this(segment);
            this.parent = parent;
        }

        Endpoint(String segment) {
            this.path = trimSlashes(segment.startsWith("/") ? segment.substring(1, segment.length()) : segment);
        }

        private static String trimSlashes(String path) {
            return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        }

        /**
         * Appends a sub-path to this endpoint's unformatted URL. A missing leading slash is added
         * and one trailing slash is dropped, so apiV1.resolve("model/") gives ".../api/v1/model".
         * Placeholders in the result are left unfilled.
         */
        public final String resolve(String subPath) {
            if (!subPath.startsWith("/")) {
                subPath = "/".concat(subPath);
            }
            return format() + trimSlashes(subPath);
        }

        /**
         * With no arguments, or with null, the joined template is returned with its placeholders
         * intact. With arguments, all placeholders across the whole chain are filled in order, and
         * String.format throws if there are fewer arguments than placeholders.
         */
        public final String format(String... args) {
            String template = parent == null ? path : parent.format() + "/" + path;
            return (args == null || args.length <= 0) ? template : String.format(template, args);
        }

        public final Endpoint child(String segment) {
            return new Endpoint(this, segment);
        }
    }
}
