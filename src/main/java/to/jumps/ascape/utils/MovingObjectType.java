package to.jumps.ascape.utils;

/**
 * The layers of the animated splash view.
 */
public enum MovingObjectType {
    /**
     * The order of these constants fixes their ordinal values.
     */
    City,
    Stars
}
