/*
 * Immutable instruction built through the nested Builder. Its defaults give a STRAIGHT GO_AHEAD of
 * 0 metres with both step indexes at -1, so it covers no step. EMPTY is exactly that default, and
 * END differs from it only in its action, so code that tells them apart must check
 * getIndicationType. A real indication sets both indexes to positions in its route's step list.
 */
package es.zaltaren.sdk.model.directions;

/**
 * An instruction covering the steps stepIdxOrigin to stepIdxDestination (both included) of a route:
 * turn by the orientation, then go ahead the distance; or change floor by distanceToNextLevel levels.
 * A route's indications end with {@link #END}.
 */
public class Indication {

    public enum Action {
        GO_AHEAD, CHANGE_FLOOR, END
    }

    /** The turn at the indication's start. */
    public enum Orientation {
        STRAIGHT, LEFT, RIGHT, BACKWARD
    }

    /** No indication; it covers no step. */
    public static final Indication EMPTY = new Builder().build();
    /** The destination; it covers no step. */
    public static final Indication END = new Builder().setInstructionType(Action.END).build();

    /**
     * Together with stepIdxDestination this addresses Route.getStep. For example, 2 and 4 cover
     * getStep(2), getStep(3) and getStep(4), and -1 marks that no step is covered.
     */
    private final int stepIdxOrigin;
    private final int stepIdxDestination;
    private final double distance;
    private final Action instructionType;
    private final Orientation orientationType;
    /**
     * Set apart from orientationType, and build does not derive either value from the other.
     */
    private final double orientation;
    private final int distanceToNextLevel;

    private Indication(Builder b) {
        stepIdxOrigin = b.stepIdxOrigin;
        stepIdxDestination = b.stepIdxDestination;
        distance = b.distance;
        instructionType = b.instructionType;
        orientationType = b.orientationType;
        orientation = b.orientation;
        distanceToNextLevel = b.distanceToNextLevel;
    }

    public int getStepIdxOrigin() {
        return stepIdxOrigin;
    }

    public int getStepIdxDestination() {
        return stepIdxDestination;
    }

    /** Metres. */
    public double getDistance() {
        return distance;
    }

    /**
     * The getter name differs from the field and from setInstructionType, but all three refer to
     * the same Action value.
     */
    public Action getIndicationType() {
        return instructionType;
    }

    public Orientation getOrientationType() {
        return orientationType;
    }

    /** The turn in degrees, negative to the left. */
    public double getOrientation() {
        return orientation;
    }

    /** The levels a floor change goes up (negative: down); 0 for other indications. */
    public int getDistanceToNextLevel() {
        return distanceToNextLevel;
    }

    /**
     * Every value is a primitive or an enum and build copies it, so setter calls made after build
     * never change an indication that was already built.
     */
    public static class Builder {
        private int stepIdxOrigin = -1;
        private int stepIdxDestination = -1;
        private double distance;
        private Action instructionType = Action.GO_AHEAD;
        private Orientation orientationType = Orientation.STRAIGHT;
        private double orientation;
        private int distanceToNextLevel;

        public Builder setStepIdxOrigin(int index) {
            stepIdxOrigin = index;
            return this;
        }

        public Builder setStepIdxDestination(int index) {
            stepIdxDestination = index;
            return this;
        }

        public Builder setDistance(double metres) {
            distance = metres;
            return this;
        }

        public Builder setInstructionType(Action action) {
            instructionType = action;
            return this;
        }

        public Builder setOrientationType(Orientation type) {
            orientationType = type;
            return this;
        }

        public Builder setOrientation(double degrees) {
            orientation = degrees;
            return this;
        }

        public Builder setDistanceToNextLevel(int levels) {
            distanceToNextLevel = levels;
            return this;
        }

        public Indication build() {
            return new Indication(this);
        }
    }
}
