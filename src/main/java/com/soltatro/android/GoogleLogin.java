/*
 * Runs Sign in with Google through the AndroidX Credential Manager and reports back through one of
 * three Result callbacks: an ID token, a localized error message, or a cancellation. start builds
 * a request carrying the client id and nonce, and keeps its CancellationSignal in pending until a
 * callback arrives or cancel clears it. clear resets the stored credential state and discards the
 * outcome.
 */
package com.soltatro.android;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

final class GoogleLogin {
    /**
     * Receives the outcome of start; the callbacks run on the executor passed to start.
     */
    interface Result {
        void token(String idToken);
        void error(String message);
        void cancelled();
    }

    final CredentialManager manager;
    CancellationSignal pending;

    GoogleLogin(Activity activity) {
        manager = CredentialManager.create(activity);
    }

    void start(Activity activity, Executor executor, String clientId, String nonce, Result result) {
        // Each call creates a fresh signal, so cancel only reaches the most recent request.
        pending = new CancellationSignal();
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        manager.getCredentialAsync(activity, request, pending, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            public void onResult(GetCredentialResponse response) {
                // Cleared first so that a later cancel does nothing for a request that has already
                // finished.
                pending = null;
                try {
                    Credential credential = response.getCredential();
                    // Only a CustomCredential of the Google ID token type is accepted; any other
                    // credential reports an error instead of a token.
                    if (!(credential instanceof CustomCredential) || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                        result.error(I18n.text(R.string.kaa_message_92bccd446c));
                        return;
                    }
                    // Parsing failures in createFrom fall into the catch below and are reported as
                    // an error, and so does any exception thrown from inside the token callback.
                    GoogleIdTokenCredential google = GoogleIdTokenCredential.createFrom(credential.getData());
                    result.token(google.getIdToken());
                } catch (Exception ignored) {
                    result.error(I18n.text(R.string.kaa_message_831428e1f4));
                }
            }

            public void onError(GetCredentialException error) {
                pending = null;
                // A dismissed or cancelled sign-in becomes cancelled rather than an error; every
                // other failure gets one generic message.
                if (error instanceof GetCredentialCancellationException) result.cancelled();
                else result.error(I18n.text(R.string.kaa_message_0da01cdbaf));
            }
        });
    }

    void cancel() {
        if (pending != null) pending.cancel();
        pending = null;
    }

    /**
     * Fire-and-forget: no cancellation signal is passed, and both success and failure are ignored,
     * so callers learn nothing of the outcome.
     */
    void clear(Executor executor) {
        manager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, executor,
            new CredentialManagerCallback<Void, ClearCredentialException>() {
                public void onResult(Void result) {}
                public void onError(ClearCredentialException error) {}
            });
    }
}
