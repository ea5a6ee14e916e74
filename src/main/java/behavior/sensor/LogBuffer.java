package behavior.sensor;

/**
 * Holds the exception log and the one-time performance figures that go into the sensor data.
 */
public class LogBuffer {
    public static String buffer = "";
    public static String performanceData = "";

    public static void reset() {
        buffer = "";
    }
}
