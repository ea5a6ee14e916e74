/*
 * Gathers truncated, encoded stack traces in the shared LogBuffer.buffer and splices that buffer
 * into a result string after a start marker. logException appends and updateResult reads; both
 * swallow their own exceptions, so neither passes a failure to its caller.
 */
package behavior.sensor;

import android.util.Log;

public class ExceptionLogger {

    private static final int maxLogLength = 10000;
	private static final int MAX_STACK_TRACE_LENGTH=500;
    static String logMarkerStart;
    static String logMarkerEnd;
    public static int checksumSeed = 4273;

    static {
        initMarkers(false);
    }

    ExceptionLogger() {
    }

    public static void initMarkers(boolean hasSecondAttempt) {
        if (hasSecondAttempt) {
            initMarkers(false);
        }
        logMarkerStart = StringDecoder.decode("");
        logMarkerEnd = StringDecoder.decode("");
    }

    private static String getStackTrace(Exception exc) {
        String trace = Log.getStackTraceString(exc);
        if (trace != null && trace.length() > MAX_STACK_TRACE_LENGTH) {
            return trace.substring(0, MAX_STACK_TRACE_LENGTH);
        }
        return trace;
    }

    public static void logException(Exception exc) {
        try {
            // The size check runs before appending, so the last entry can carry the buffer past
            // 10000 characters by up to one encoded trace.
            if (LogBuffer.buffer.length() < maxLogLength) {
                String trace = getStackTrace(exc);
                String crashFrame = "";
                String encoded = TraceEncoder.encode(trace);
                LogBuffer.buffer = LogBuffer.buffer + crashFrame + encoded;
            }
        } catch (Exception ignored) {
        }
    }

    static String updateResult(String value) {
        try {
            // Keeps everything through the start marker and replaces the rest with the buffer plus
            // the end marker; with the marker at index 3 and 2 characters long, the first 5
            // characters survive. A value without the marker comes back unchanged.
            int index = value.indexOf(logMarkerStart);
            if (index >= 0) {
                int offset = index + logMarkerStart.length();
                value = value.substring(0, offset) + LogBuffer.buffer + logMarkerEnd;
            }
        } catch (Exception ignored) {
        }
        return value;
    }
}
