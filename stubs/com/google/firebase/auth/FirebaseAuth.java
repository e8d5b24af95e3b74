/*
 * Stand-in for Firebase Authentication, whose client library is not served here: a plain sign-in
 * service with its e-mail accounts in memory, holding only what the app calls. Like the real
 * client it tells every result later, on the main thread, never inside the call that asks.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static FirebaseAuth instance;

    /**
     * The mailbox of each address: the link of the last verification letter sent to it.
     */
    public final Map<String, String> outbox = new HashMap<>();

    private final Map<String, FirebaseUser.Account> accounts = new HashMap<>();
    private final Map<String, FirebaseUser.Account> links = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /**
     * Starts the service afresh, with no account and no listener, as a test needs it.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The listener hears the current state once, then each sign-in and sign-out.
     */
    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        if (!EMAIL.matcher(email).matches())
            return Tasks.forException(new Exception("The email address is badly formatted."));
        if (accounts.containsKey(email))
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        if (password.length() < 6)
            return Tasks.forException(new Exception("The password must be 6 characters long or more."));
        FirebaseUser.Account account = new FirebaseUser.Account(UUID.randomUUID().toString(), email, password);
        accounts.put(email, account);
        return signIn(account);
    }

    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        FirebaseUser.Account account = accounts.get(email);
        if (account == null || !account.password.equals(password))
            return Tasks.forException(new Exception("The email address or the password is wrong."));
        return signIn(account);
    }

    public void signOut() {
        currentUser = null;
        for (AuthStateListener listener : listeners) post(listener);
    }

    /**
     * The user's click on a link in a verification letter: it verifies that account on the
     * server; a signed-in user sees it after reload().
     */
    public void followLink(String link) {
        FirebaseUser.Account account = links.remove(link);
        if (account != null) account.verified = true;
    }

    void sendVerification(FirebaseUser.Account account) {
        String link = "verify/" + UUID.randomUUID();
        links.put(link, account);
        outbox.put(account.email, link);
    }

    private Task<AuthResult> signIn(FirebaseUser.Account account) {
        currentUser = new FirebaseUser(this, account);
        for (AuthStateListener listener : listeners) post(listener);
        return Tasks.forResult(new AuthResult() {
        });
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
