/*
 * Gauges device speed by running three busy loops, floating-point math, string hashing and small
 * array allocation, each for a fixed time budget. It returns their iteration counts as
 * "arithmetic,hashing,allocation". A faster device gives larger counts.
 */
package behavior.sensor;

/**
 * How far a few fixed CPU workloads get in a short fixed time.
 */
public class PerformanceMeter {
    /**
     * 2,000,000 ns is a 2 ms budget per workload.
     */
    private static final long BUDGET_NANOS = 2000000L;

    public static String measurePerformance() {
        return arithmetic() + "," + hashing() + "," + allocation();
    }

    private static long arithmetic() {
        long end = System.nanoTime() + BUDGET_NANOS;
        long rounds = 0;
        double value = 1;
        while (System.nanoTime() < end) {
            value = Math.sqrt(value * 7.3 + rounds);
            rounds++;
        }
        // The loop's value is read so its work is used. Repeated square roots of positive numbers
        // stay positive, so this returns the round count.
        return value > 0 ? rounds : 0;
    }

    private static long hashing() {
        long end = System.nanoTime() + BUDGET_NANOS;
        long rounds = 0;
        int checksum = 0;
        while (System.nanoTime() < end) {
            checksum += TraceEncoder.stringToInt(Long.toString(rounds + checksum));
            rounds++;
        }
        return rounds;
    }

    private static long allocation() {
        long end = System.nanoTime() + BUDGET_NANOS;
        long rounds = 0;
        while (System.nanoTime() < end) {
            // Each pass adds exactly 1, since 64 / 64 is 1.
            rounds += new int[64].length / 64;
        }
        return rounds;
    }
}
