/*
 * Tells whether fewer than 450 ms have passed since a start time.
 */
package local.mergekitchen;

final class FlightTiming {
    static final float DURATION_MS = 450f;

    static boolean active(long now, long startedAt) {
        return now - startedAt < DURATION_MS;
    }
}
