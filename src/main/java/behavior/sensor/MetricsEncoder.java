package behavior.sensor;

/**
 * Mixes the packed event counts with the elapsed time; whoever knows the elapsed time undoes it.
 */
public class MetricsEncoder {
    public static long encode(long packed, int elapsed) {
        long key = ((long) elapsed << 32) | (elapsed & 0xffffffffL);
        return Long.rotateLeft(packed ^ key, elapsed & 63);
    }
}
