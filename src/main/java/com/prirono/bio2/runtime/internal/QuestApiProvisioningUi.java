/*
 * Builds an AlertDialog for editing the Quest API provisioning values kept by
 * SharedPrefsQuestApiProvisioningStore, with a status block that describes what
 * SharedPrefsOrchestrationConfigProvider currently resolves. The fields are filled from the store
 * once, when the dialog opens. Save writes all seven values back and then reruns the shared status
 * refresh. Check resolves the config again, runs the QuestApiHealthChecker on an AsyncTask, and
 * appends the outcome to the same status text. showProvisioningRequiredDialog is a second entry
 * point that offers to open this editor.
 */
package com.prirono.bio2.runtime.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirono.bio2.R;
import com.prirono.bio2.core.G;

/**
 * Small Android UI helper for local Quest API provisioning and diagnostics.
 */
public final class QuestApiProvisioningUi {

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private QuestApiProvisioningUi() {
    }

    /**
     * A null activity makes this a no-op. Save and Check get their real listeners inside onShow
     * rather than from the builder. That way clicking them runs the handler without the dialog's
     * default dismiss, while Close keeps the default behaviour and closes it.
     */
    public static void showProvisioningDialog(final Activity activity, final QuestApiHealthChecker checker) {
        if (activity == null) {
            return;
        }

        final SharedPrefsQuestApiProvisioningStore store =
                new SharedPrefsQuestApiProvisioningStore(activity.getApplicationContext());
        // Loaded once; later edits to the stored values are not reflected in the open fields.
        final QuestApiProvisioningSettings current = store.load();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16dp becomes device pixels through dpToPx, for example 32px at density 2.0.
        int padding = dpToPx(activity, 16);
        layout.setPadding(padding, padding, padding, padding);

        final EditText primaryUrlInput = new EditText(activity);
        primaryUrlInput.setHint(R.string.quest_api_base_url_hint);
        // Unset values become empty text, so the field shows its hint instead.
        primaryUrlInput.setText(nullToEmpty(current.getQuestApiBaseUrl()));
        layout.addView(primaryUrlInput, createDialogLayoutParams());

        final CheckBox useDevOverrideCheckBox = new CheckBox(activity);
        useDevOverrideCheckBox.setText(R.string.use_dev_override);
        useDevOverrideCheckBox.setChecked(current.isUseDevOverride());
        layout.addView(useDevOverrideCheckBox, createDialogLayoutParams());

        final CheckBox allowTransitionFallbackCheckBox = new CheckBox(activity);
        allowTransitionFallbackCheckBox.setText(R.string.allow_transition_fallback);
        allowTransitionFallbackCheckBox.setChecked(current.isAllowTransitionFallback());
        layout.addView(allowTransitionFallbackCheckBox, createDialogLayoutParams());

        final EditText devUrlInput = new EditText(activity);
        devUrlInput.setHint(R.string.quest_api_dev_base_url_hint);
        devUrlInput.setText(nullToEmpty(current.getQuestApiDevBaseUrl()));
        layout.addView(devUrlInput, createDialogLayoutParams());

        final EditText authTokenInput = new EditText(activity);
        authTokenInput.setHint(R.string.quest_api_auth_token_hint);
        authTokenInput.setText(nullToEmpty(current.getQuestApiAuthToken()));
        layout.addView(authTokenInput, createDialogLayoutParams());

        final EditText authSchemeInput = new EditText(activity);
        authSchemeInput.setHint(R.string.quest_api_auth_scheme_hint);
        authSchemeInput.setText(nullToEmpty(current.getQuestApiAuthScheme()));
        layout.addView(authSchemeInput, createDialogLayoutParams());

        final EditText authHeaderNameInput = new EditText(activity);
        authHeaderNameInput.setHint(R.string.quest_api_auth_header_name_hint);
        authHeaderNameInput.setText(nullToEmpty(current.getQuestApiAuthHeaderName()));
        layout.addView(authHeaderNameInput, createDialogLayoutParams());

        // Each updateStatus run replaces this view's text, and Check appends to it.
        final TextView statusView = new TextView(activity);
        statusView.setTextSize(13);
        statusView.setPadding(0, dpToPx(activity, 12), 0, 0);
        layout.addView(statusView, createDialogLayoutParams());

        // The null listeners only create the buttons. Save and Check are rewired in onShow.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.quest_api_provisioning_title)
                .setView(layout)
                .setPositiveButton(R.string.save, null)
                .setNeutralButton(R.string.check, null)
                .setNegativeButton(R.string.close, null)
                .create();

        // Builds a new provider on every run, so the top section always re-reads preferences
        // rather than the widgets. The lines for the primary key and the fallback checkbox read
        // the live, possibly unsaved, widgets instead.
        final Runnable updateStatus = new Runnable() {
            @Override
            public void run() {
                SharedPrefsOrchestrationConfigProvider provider =
                        new SharedPrefsOrchestrationConfigProvider(activity.getApplicationContext());
                RuntimeEndpointConfig resolved = provider.resolve();

                StringBuilder statusBuilder = new StringBuilder();
                statusBuilder.append(QuestApiConfigFormatter.describeResolvedConfig(resolved)).append("\n\n");
                statusBuilder.append(activity.getString(R.string.provisioned_primary_key))
                        .append(": ")
                        .append(hasText(primaryUrlInput.getText() == null ? null : primaryUrlInput.getText().toString()))
                        .append('\n');
                statusBuilder.append(activity.getString(R.string.allow_transition_fallback))
                        .append(": ")
                        .append(allowTransitionFallbackCheckBox.isChecked())
                        .append('\n');
                // True only when the resolved URL is valid and came from an explicit or dev source
                // rather than a fallback. For example, a config taken from the legacy server_url
                // preference prints false even when its URL is valid.
                statusBuilder.append(activity.getString(R.string.fallback_removal_ready))
                        .append(": ")
                        .append(resolved.isValid() && !resolved.isTransitionFallback());
                statusView.setText(statusBuilder.toString());
            }
        };

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface ignored) {
                // Runs first so the status is filled as soon as the dialog appears.
                updateStatus.run();

                // AlertDialog buttons only exist once the dialog is shown, which is why this
                // wiring lives in onShow.
                Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // cleanInput turns blank fields into null, so a cleared field is saved as
                        // unset rather than as an empty string.
                        store.save(new QuestApiProvisioningSettings(
                                cleanInput(primaryUrlInput),
                                useDevOverrideCheckBox.isChecked(),
                                allowTransitionFallbackCheckBox.isChecked(),
                                cleanInput(devUrlInput),
                                cleanInput(authTokenInput),
                                cleanInput(authSchemeInput),
                                cleanInput(authHeaderNameInput)
                        ));
                        // Refreshes the status after the save so the resolved section reflects the
                        // new values.
                        updateStatus.run();
                        Toast.makeText(activity,
                                activity.getString(R.string.quest_api_provisioning_saved),
                                Toast.LENGTH_SHORT).show();
                    }
                });

                Button check = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This "checking" line is only temporary: the refresh in onPostExecute
                        // replaces the whole text before the result is appended.
                        statusView.setText(statusView.getText() + "\n\n" + activity.getString(R.string.checking_quest_api));
                        runQuestApiHealthCheck(activity, checker, statusView, updateStatus);
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Shows the given message with Close and Provision buttons. Provision opens the editor with
     * the same checker. A null activity makes this a no-op.
     */
    public static void showProvisioningRequiredDialog(final Activity activity,
                                                      String message,
                                                      final QuestApiHealthChecker checker) {
        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.quest_api_provisioning_required)
                .setMessage(message)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.provision, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface ignored, int which) {
                        showProvisioningDialog(activity, checker);
                    }
                })
                .show();
    }

    /**
     * The config, device ID and user number are read on the calling thread and captured as finals,
     * and only checker.check runs in the background. The check therefore uses saved preferences,
     * not unsaved widget contents. onPostExecute runs on the main thread, where it is allowed to
     * touch the views.
     */
    private static void runQuestApiHealthCheck(final Activity activity,
                                               final QuestApiHealthChecker checker,
                                               final TextView statusView,
                                               final Runnable updateStatus) {
        SharedPrefsOrchestrationConfigProvider provider =
                new SharedPrefsOrchestrationConfigProvider(activity.getApplicationContext());
        final RuntimeEndpointConfig endpointConfig = provider.resolve();
        // The Android ID from Settings.Secure is what gets passed to the checker as the device
        // UUID.
        final String deviceUuid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        final long usrNum = G.g_UsrNum;

        new AsyncTask<Void, Void, QuestApiHealthCheckResult>() {
            @Override
            protected QuestApiHealthCheckResult doInBackground(Void... params) {
                return checker.check(endpointConfig, usrNum, deviceUuid);
            }

            @Override
            protected void onPostExecute(QuestApiHealthCheckResult result) {
                updateStatus.run();
                // A null result from the checker is reported with a generic failure string instead
                // of a message.
                String message = result == null
                        ? activity.getString(R.string.health_check_failed_unknown)
                        : result.getMessage();
                statusView.setText(statusView.getText() + "\n\n"
                        + activity.getString(R.string.health_check_prefix)
                        + " "
                        + message);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Each row fills the dialog's width and takes its content's height.
     */
    private static LinearLayout.LayoutParams createDialogLayoutParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns null for a null widget, null text, or whitespace-only text, and the trimmed text
     * otherwise. For example, "  abc " becomes "abc".
     */
    private static String cleanInput(EditText input) {
        if (input == null || input.getText() == null) {
            return null;
        }
        String value = input.getText().toString();
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    private static boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Rounds dp times density, with a floor of 1. For example, 12dp at density 1.5 gives 18px, and
     * 0dp gives 1.
     */
    private static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(dp * density));
    }
}
