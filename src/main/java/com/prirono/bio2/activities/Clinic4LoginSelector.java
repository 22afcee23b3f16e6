package com.prirono.bio2.activities;

import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.prirono.bio2.R;
import com.prirono.bio2.core.PicoDeviceBinding;
import com.prirono.bio2.network.Clinic4DirectoryClient;
import com.prirono.bio2.network.PicoPatientLogin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fills the sign-in e-mail and password with the login of the patient bound to this headset,
 * read from the clinic directory on a worker thread, and starts that patient's acquisition.
 */
final class Clinic4LoginSelector {
    private static final class Identity {
        final int therapistId, patientId, revision;
        final String email, password;
        Identity(PicoDeviceBinding binding, String email, String password) {
            therapistId = binding.therapistId; patientId = binding.patientId; revision = binding.revision;
            this.email = email; this.password = password;
        }
        boolean same(PicoDeviceBinding binding) {
            return binding.therapistId == therapistId && binding.patientId == patientId
                    && binding.revision == revision;
        }
    }

    private final SignInActivity activity;
    private final EditText email, password;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Clinic4DirectoryClient directory = new Clinic4DirectoryClient();
    private volatile Identity identity;
    /** Revision of the binding being loaded or loaded; -1 when a load is needed. */
    private int requestedRevision = -1;
    private int generation;
    private boolean closed;

    Clinic4LoginSelector(SignInActivity activity, EditText email, EditText password) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        reloadIfChanged();
    }

    void reloadIfChanged() {
        if (closed) return;
        PicoDeviceBinding binding = PicoDeviceBinding.load(activity);
        Identity current = identity;
        if (current != null && current.same(binding)) return;
        if (current == null && requestedRevision == binding.revision && binding.identityConfigured()) return;
        identity = null;
        email.setText("");
        password.setText("");
        requestedRevision = binding.revision;
        final int loadGeneration = ++generation;
        if (!binding.identityConfigured()) return;
        worker.execute(() -> {
            try {
                String login = directory.loginEmail(binding.therapistId, binding.patientId);
                String secret = PicoPatientLogin.passwordFromWebEntry(login,
                        directory.webEntryUrl(binding.therapistId, binding.patientId));
                activity.runOnUiThread(() -> {
                    if (closed || loadGeneration != generation) return;
                    identity = new Identity(binding, login, secret);
                    email.setText(login);
                    password.setText(secret);
                    Log.i("PicoStartup", "Bound patient login loaded");
                });
            } catch (Exception e) {
                Log.w("PicoStartup", "Bound patient login unavailable: " + e.getClass().getSimpleName());
                activity.runOnUiThread(() -> {
                    if (loadGeneration == generation) requestedRevision = -1;
                });
            }
        });
    }

    boolean isReady() {
        Identity current = identity;
        return current != null && current.same(PicoDeviceBinding.load(activity));
    }

    void start() {
        Identity current = identity;
        if (!isReady()) {
            Toast.makeText(activity, R.string.clinic4_select_required, Toast.LENGTH_LONG).show();
            reloadIfChanged();
            return;
        }
        activity.startSelectedPatientAcquisition(current.patientId, current.email);
    }

    boolean matchesAuthenticatedPatient(int userNumber) {
        Identity current = identity;
        return userNumber > 0 && isReady() && current.patientId == userNumber;
    }

    void retryAfterStartup() {
        if (identity == null) {
            requestedRevision = -1;
            reloadIfChanged();
        }
    }

    /** Runs off the UI thread: the directory must still give this e-mail to the bound patient. */
    boolean verifyLoginIdentity(String login) throws Exception {
        Identity current = identity;
        if (current == null || login == null || !login.equals(current.email)
                || !current.same(PicoDeviceBinding.load(activity))) return false;
        return login.equals(directory.loginEmail(current.therapistId, current.patientId));
    }

    String loginPassword(String login) {
        Identity current = identity;
        if (current == null || !current.email.equals(login)) throw new SecurityException("Patient identity mismatch");
        return current.password;
    }

    void close() {
        closed = true;
        identity = null;
        worker.shutdownNow();
    }
}
