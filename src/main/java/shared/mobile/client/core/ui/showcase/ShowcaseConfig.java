/*
 * Holds the per-item wait that ShowcaseSequence reads each time it posts an item.
 */
package shared.mobile.client.core.ui.showcase;

/**
 * Settings shared by the items of a showcase sequence
 */
public class ShowcaseConfig {

    /**
     * Zero, the default, posts each item with no added wait.
     */
    private long delay = 0;

    /**
     * @param delay Time in milliseconds before each item is shown
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
