// Stand-in for Firebase Auth's FirebaseUser (firebase-auth is not served by the registry): one account of the
// plain in-memory sign-in service in FirebaseAuth.java; the object is the account, so it always shows its state.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid = FirebaseAuth.randomId(28);
    String email, password, phone;
    boolean emailVerified;

    FirebaseUser(String email, String password, String phone) { this.email = email; this.password = password; this.phone = phone; }

    public String getUid() { return uid; }
    public String getEmail() { return email; }
    public String getPhoneNumber() { return phone; }
    public boolean isEmailVerified() { return emailVerified; }

    /** Mails a verification link for the account's address to FirebaseAuth.OUTBOX. */
    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.task(() -> {
            if (email == null) throw FirebaseAuth.error("ERROR_MISSING_EMAIL");
            FirebaseAuth.mail(this, "verifyEmail");
            return null;
        });
    }

    /** Deletes this account; when it is the signed-in one, nobody is signed in afterwards. */
    public Task<Void> delete() {
        return FirebaseAuth.task(() -> { FirebaseAuth.remove(this); return null; });
    }

    /** Adds an email/password or a phone sign-in to this account; the new address starts unverified. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.task(() -> {
            if (credential instanceof PhoneAuthCredential) {
                if (phone != null) throw FirebaseAuth.error("ERROR_PROVIDER_ALREADY_LINKED");
                String p = PhoneAuthProvider.phoneOf(credential);
                if (FirebaseAuth.byPhone(p) != null) throw FirebaseAuth.error("ERROR_CREDENTIAL_ALREADY_IN_USE");
                PhoneAuthProvider.used(credential);
                phone = p;
            } else {
                if (email != null) throw FirebaseAuth.error("ERROR_PROVIDER_ALREADY_LINKED");
                String e = FirebaseAuth.checkEmail(credential.id);
                if (FirebaseAuth.byEmail(e) != null) throw FirebaseAuth.error("ERROR_EMAIL_ALREADY_IN_USE");
                FirebaseAuth.checkPassword(credential.secret);
                email = e; password = credential.secret; emailVerified = false;
            }
            return new AuthResult(this);
        });
    }

    /** Succeeds only with this account's own email and current password, or a valid code sent to its number. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.task(() -> {
            if (credential instanceof PhoneAuthCredential) {
                if (!PhoneAuthProvider.phoneOf(credential).equals(phone)) throw FirebaseAuth.error("ERROR_USER_MISMATCH");
                PhoneAuthProvider.used(credential);
            } else {
                if (FirebaseAuth.byEmail(FirebaseAuth.checkEmail(credential.id)) != this) throw FirebaseAuth.error("ERROR_USER_MISMATCH");
                if (password == null || !password.equals(credential.secret)) throw FirebaseAuth.error("ERROR_WRONG_PASSWORD");
            }
            return null;
        });
    }

    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.task(() -> {
            String e = FirebaseAuth.checkEmail(newEmail);
            FirebaseUser other = FirebaseAuth.byEmail(e);
            if (other != null && other != this) throw FirebaseAuth.error("ERROR_EMAIL_ALREADY_IN_USE");
            if (!e.equals(email)) { email = e; emailVerified = false; }
            return null;
        });
    }

    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.task(() -> { FirebaseAuth.checkPassword(newPassword); password = newPassword; return null; });
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        return FirebaseAuth.task(() -> {
            String p = PhoneAuthProvider.phoneOf(credential);
            FirebaseUser other = FirebaseAuth.byPhone(p);
            if (other != null && other != this) throw FirebaseAuth.error("ERROR_CREDENTIAL_ALREADY_IN_USE");
            PhoneAuthProvider.used(credential);
            phone = p;
            return null;
        });
    }
}
