/*
 * Static half-up rounding through BigDecimal, with no state.
 */
package es.zaltaren.sdk.utils.internal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Rounding {
    private Rounding() {
    }

    /** Rounds half up to the given number of decimals, e.g. round(2, 1.005) = 1.01. */
    public static double round(int decimals, double value) {
        // BigDecimal.valueOf goes through Double.toString, so 1.005 rounds up rather than down;
        // NaN or infinity throws NumberFormatException.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
