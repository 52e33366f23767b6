/*
 * Calls RemoteDataFetcher's two image-download steps directly, with empty lists and null for every
 * other argument. With nothing to fetch, each step must report success to its handler at once,
 * without touching those null arguments, so that the prefetch chain can go on.
 */
package es.zaltaren.sdk.communication.remote;

import static org.junit.Assert.assertEquals;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The image steps of the info prefetch on a building without floors and on a server without POI categories. */
public class PrefetchStepsTest {

    @Test
    public void emptyFloorAndCategoryListsGoOnAtOnce() {
        List<Object> outcomes = new ArrayList<>();
        Handler<Object> handler = new Handler<Object>() {
            @Override
            public void onSuccess(Object data) {
                outcomes.add(data);
            }

            @Override
            public void onFailure(Error error) {
                outcomes.add(error);
            }
        };
        RemoteDataFetcher.downloadNextFloorImage(null, new ArrayList<>(), null, handler, null);
        RemoteDataFetcher.fetchNextPoiIcon(null, new ArrayList<>(), null, handler, null);
        // Both steps answer synchronously, in call order, before this assertion runs.
        assertEquals(List.of("Floor images downloaded", "Poi categories images downloaded"), outcomes);
    }
}
