/*
 * Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth). It shows the
 * account's verification as it stood when signed in, until reload() fetches it again.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    static class Account {
        final String uid, email, password;
        boolean verified;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }

    private final FirebaseAuth auth;
    private final Account account;
    private boolean verified;

    FirebaseUser(FirebaseAuth auth, Account account) {
        this.auth = auth;
        this.account = account;
        verified = account.verified;
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        return account.email;
    }

    public boolean isEmailVerified() {
        return verified;
    }

    public Task<Void> reload() {
        verified = account.verified;
        return Tasks.forResult(null);
    }

    public Task<Void> sendEmailVerification() {
        auth.sendVerification(account);
        return Tasks.forResult(null);
    }
}
