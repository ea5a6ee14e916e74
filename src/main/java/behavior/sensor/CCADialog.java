package behavior.sensor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The crypto-challenge dialog: a progress bar and a Cancel button while CryptoChallenge computes.
 * The challenge calls back on its worker threads; every UI change is posted to the main thread.
 */
public class CCADialog implements CryptoChallenge.CCADialogCallback {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Dialog dialog;
    private final ProgressBar progressBar;

    private CCADialog(Activity activity) {
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        Button cancelButton = new Button(activity);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CryptoChallenge.getInstance().stopCryptoChallenge();
            }
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(progressBar);
        layout.addView(cancelButton);
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setContentView(layout);
    }

    /**
     * Shows the dialog over the activity and starts the challenge for the data.
     * Call on the main thread.
     */
    public static CCADialog show(Activity activity, String data) {
        CCADialog ccaDialog = new CCADialog(activity);
        ccaDialog.dialog.show();
        CryptoChallenge.getInstance().computeChallengeAction(ccaDialog, data);
        return ccaDialog;
    }

    @Override
    public void onCCASuccess() {
    }

    @Override
    public void onCCAFailure(String error) {
    }

    @Override
    public void onCCAProgress(final float progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress((int) (progress * 100));
            }
        });
    }

    @Override
    public void onCCACancel() {
    }

    @Override
    public void onFinish() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }
}
