/*
 * Robolectric tests for Logger's splitting of long messages, RunLengthCodec's encoding and round
 * trips, and the installation timestamp from PreferencesUtil.
 */
package behavior.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void loggerSplitsLongMessagesIntoNumberedChunks() {
        StringBuilder message = new StringBuilder();
        // 9000 characters split into chunks of 4000, 4000 and 1000, prefixed by their index 0, 1
        // and 2. A short message is logged once without a prefix.
        for (int i = 0; i < 9000; i++) {
            message.append((char) ('a' + i % 26));
        }
        Logger.w("split", message.toString());
        Logger.w("short", "one line");
        List<ShadowLog.LogItem> chunks = ShadowLog.getLogsForTag("split");
        assertEquals(3, chunks.size());
        assertEquals("0" + message.substring(0, 4000), chunks.get(0).msg);
        assertEquals("2" + message.substring(8000), chunks.get(2).msg);
        assertEquals(Log.WARN, chunks.get(1).type);
        assertEquals("one line", ShadowLog.getLogsForTag("short").get(0).msg);
    }

    @Test
    public void runLengthCodecRoundTrips() {
        // A single character stays bare and a longer run gets its count first: aaa gives 3a, b
        // gives b, cc gives 2c and twelve d give 12d.
        assertEquals("3ab2c12d", RunLengthCodec.encode("aaabccdddddddddddd"));
        assertEquals("aaabccdddddddddddd", RunLengthCodec.decode("3ab2c12d"));
        assertEquals("", RunLengthCodec.encode(""));
        // Inputs that already contain digits and backslashes must still decode back to themselves.
        for (String text : new String[] {"a1b22c", "x333\\\\y"}) {
            assertEquals(text, RunLengthCodec.decode(RunLengthCodec.encode(text)));
        }
    }

    @Test
    public void installationTimestampIsTheTimeOfTheCall() {
        long before = System.currentTimeMillis();
        // The stamp must lie between the clock readings taken before and after the call.
        long stamp = Long.parseLong(PreferencesUtil.installationTimestampDate(RuntimeEnvironment.getApplication()));
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
    }
}
