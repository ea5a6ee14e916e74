/*
 * Robolectric tests of the challenge dialog. Each runs on a freshly started SDK with a resumed
 * activity and the CryptoChallenge state reset to 0. One test shows the dialog, checks the
 * challenge points at the test server, and waits for the dialog to close by itself. The other
 * reports progress from a worker thread, cancels through the dialog's second child view, and waits
 * for the close.
 */
package behavior.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.lormeto.cyfsecurity.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CCADialogTest {
    private final CryptoChallenge challenge = CryptoChallenge.getInstance();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start(true);
        activity = SdkTestSupport.resumeActivity().get();
        challenge.setState(0);
    }

    @Test
    public void challengeEndClosesTheDialog() throws Exception {
        CCADialog.show(activity, "data");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(SdkTestSupport.server().baseUrl(), challenge.getBaseUrl());
        SdkTestSupport.await(() -> !dialog.isShowing());
        assertEquals(0, challenge.getState());
    }

    @Test
    public void progressMovesTheBarAndCancelStopsTheChallenge() throws Exception {
        challenge.setState(1);
        final CCADialog cca = CCADialog.show(activity, "data");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                cca.onCCAProgress(0.5f);
            }
        });
        worker.start();
        worker.join();
        // onCCAProgress ran off the main thread, so the bar only changes once the main looper
        // runs. Progress 0.5 shows as 50.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, ((ProgressBar) layout.getChildAt(0)).getProgress());

        layout.getChildAt(1).performClick();
        // The cancel button moves the challenge from state 1 to 2. After getParamsDelayed the
        // dialog must close and the state return to 0.
        assertEquals(2, challenge.getState());
        challenge.getParamsDelayed(1, 1);
        SdkTestSupport.await(() -> !dialog.isShowing());
        assertEquals(0, challenge.getState());
    }
}
