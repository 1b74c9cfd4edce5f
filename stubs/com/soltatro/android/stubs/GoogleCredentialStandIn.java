/*
 * Answers the first Sign in with Google option with an ID token from Backend.googleToken for the
 * set account and that option's server client id and nonce, or with a cancellation error when
 * cancel is set, but only while an account is set; otherwise it reports NoCredentialException. It
 * ignores the cancellation signal, refuses every create and reports every clear as done.
 */
package com.soltatro.android.stubs;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/**
 * Stand-in for Google's credential provider (Play Services' sign-in), which Robolectric lacks:
 * Credential Manager finds it through the service the host part registers. It answers a Sign in
 * with Google request with a Google ID token for the account the host part chose, issued for the
 * request's client id and nonce, which the backend stand-in checks; or a cancel, as a person may.
 */
public final class GoogleCredentialStandIn implements CredentialProvider {
    static volatile String account = "";
    static volatile boolean cancel;

    public GoogleCredentialStandIn(Context context) {}

    @Override public boolean isAvailableOnDevice() { return true; }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetSignInWithGoogleOption) || account.isEmpty()) continue;
            if (cancel) {
                executor.execute(() -> callback.onError(new GetCredentialCancellationException("Dismissed")));
                return;
            }
            GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(account)
                .setIdToken(Backend.googleToken(account, google.getServerClientId(), google.getNonce())).build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google account")));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialNoCreateOptionException("Not offered")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
