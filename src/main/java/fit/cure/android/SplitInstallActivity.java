/*
 * Downloads one on-demand feature module, named by the key_module intent extra, when the user taps
 * the install button. It shows the Play Core session's progress as text and finishes with a result
 * intent whose STATUS extra reports INSTALLED, FAILED or CANCELED. The state listener is
 * registered in onResume and removed in onPause, so progress only reaches the screen while the
 * activity is resumed. When Play requires confirmation, the listener opens a dialog, and the
 * user's answer is handled in onActivityResult.
 */
package fit.cure.android;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallHelper;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

public class SplitInstallActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used by the button handler, the listener and the confirmation
     * dialog; onResume relies on onCreate having set it.
     */
    SplitInstallManager manager;
    /**
     * Hidden until startInstall succeeds, and hidden again when the confirmation dialog fails to
     * open or is declined.
     */
    ProgressBar loaderView;
    TextView installButtonView;
    TextView installTextView;

    /**
     * Handles session updates for the install started by installFeaturesNow, but only between
     * onResume and onPause.
     */
    private SplitInstallStateUpdatedListener listener = new SplitInstallStateUpdatedListener() {

        @Override
        public void onStateUpdate(SplitInstallSessionState state) {
            // A new result intent is built for every update, but it is only returned for the three
            // terminal statuses, each tagged with a STATUS extra.
            Intent result = new Intent();
            // Statuses not matched below, such as PENDING or DOWNLOADED, leave the screen as it
            // is.
            switch (state.status()) {
                case SplitInstallSessionStatus.DOWNLOADING:
                    installTextView.setText(getResources().getText(R.string.split_downloading));
                    break;
                case SplitInstallSessionStatus.INSTALLING:
                    installTextView.setText(getResources().getText(R.string.split_installing));
                    break;
                case SplitInstallSessionStatus.INSTALLED:
                    installTextView.setText(getResources().getText(R.string.split_installed));
                    // Refreshes this activity's view of the installed splits so the new module's
                    // code and resources can be used before RESULT_OK is returned.
                    SplitInstallHelper.updateAppInfo(SplitInstallActivity.this);
                    result.putExtra("STATUS", "INSTALLED");
                    setResult(RESULT_OK, result);
                    finish();
                    break;
                case SplitInstallSessionStatus.FAILED:
                    installTextView.setText(getResources().getText(R.string.split_failed));
                    result.putExtra("STATUS", "FAILED");
                    // FAILED and CANCELED both return RESULT_CANCELED, so only the STATUS extra
                    // tells the caller which one happened.
                    setResult(RESULT_CANCELED, result);
                    finish();
                    break;
                case SplitInstallSessionStatus.CANCELED:
                    installTextView.setText(getResources().getText(R.string.split_canceled));
                    result.putExtra("STATUS", "CANCELED");
                    setResult(RESULT_CANCELED, result);
                    finish();
                    break;
                case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
                    try {
                        // Asks the user to confirm the download; the answer arrives in onActivityResult.
                        manager.startConfirmationDialogForResult(state, SplitInstallActivity.this, 93);
                    } catch (IntentSender.SendIntentException e) {
                        // If the dialog cannot be launched, the activity stays open with the
                        // loader hidden, so the user can tap install again.
                        e.printStackTrace();
                        loaderView.setVisibility(View.INVISIBLE);
                        Toast.makeText(SplitInstallActivity.this, getText(R.string.split_error), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.split_install);
        manager = SplitInstallManagerFactory.create(this);
        loaderView = findViewById(R.id.loader);
        installButtonView = findViewById(R.id.install_button);
        installTextView = findViewById(R.id.install_text);
        // The key_message extra supplies the text shown before any progress message replaces it.
        if (getIntent() != null) {
            installTextView.setText(getIntent().getStringExtra("key_message"));
        }
        // Nothing is installed until the user taps the button.
        installButtonView.setOnClickListener(v -> installFeaturesNow());
    }

    @Override
    public void onResume() {
        // Each registration here is matched by one removal in onPause, so the listener does not
        // outlive the resumed activity.
        manager.registerListener(listener);
        super.onResume();
    }

    @Override
    public void onPause() {
        manager.unregisterListener(listener);
        super.onPause();
    }

    public void installFeaturesNow() {
        // A missing intent, a missing extra or an empty module name makes the tap do nothing.
        String moduleName = getIntent() != null ? getIntent().getStringExtra("key_module") : null;
        if (TextUtils.isEmpty(moduleName)) {
            return;
        }
        SplitInstallRequest splitInstallRequest =
                SplitInstallRequest
                        .newBuilder()
                        .addModule(moduleName)
                        .build();
        // The success callback only means the session started; progress and the final outcome
        // arrive through the listener.
        manager
                .startInstall(splitInstallRequest)
                .addOnSuccessListener(sessionId -> loaderView.setVisibility(View.VISIBLE))
                .addOnFailureListener(e -> {
                    // Only SplitInstallException failures are reported: a network error gets its
                    // own message and any other error code gets the generic one. Other exception
                    // types show nothing, and the loader stays hidden.
                    if (e instanceof SplitInstallException) {
                        int errorCode = ((SplitInstallException) e).getErrorCode();
                        if (errorCode != SplitInstallErrorCode.NETWORK_ERROR) {
                            Toast.makeText(this, getText(R.string.split_error), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, getText(R.string.split_network_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 93 is the request code passed to startConfirmationDialogForResult in the listener.
        if (requestCode == 93) {
            // A declined dialog leaves the activity open with the loader hidden. An accepted one
            // needs no action here, because the session continues and the listener receives the
            // next updates.
            if (resultCode != RESULT_OK) {
                loaderView.setVisibility(View.INVISIBLE);
                Toast.makeText(this, getText(R.string.split_needs_installation), Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
