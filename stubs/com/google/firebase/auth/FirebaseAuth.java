// Plain stand-in for Firebase Auth (a sign-in service; firebase-auth is not served by the registry).
// Accounts live in memory while the app runs: email/password accounts with Firebase's error cases, phone
// sign-in by SMS code (PhoneAuthProvider), link, re-authenticate, update, delete, sign out. Mail (email verification,
// password reset) goes to OUTBOX and SMS codes to SMS_OUTBOX, where a run or a test reads them;
// openEmailLink(link) and resetPassword(link, password) act as the user opening a mailed link.
// Tasks are real gms Tasks, complete when returned. reset() clears everything (for tests).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
    /** A mail the service sent: kind is "verifyEmail" or "resetPassword"; link is opened with openEmailLink / resetPassword. */
    public static final class Mail {
        public final String to, kind, link;
        Mail(String to, String kind, String link) { this.to = to; this.kind = kind; this.link = link; }
        @Override public String toString() { return kind + " to " + to + ": " + link; }
    }
    /** An SMS with a sign-in code for a phone number. */
    public static final class Sms {
        public final String to, code, verificationId;
        Sms(String to, String code, String verificationId) { this.to = to; this.code = code; this.verificationId = verificationId; }
        @Override public String toString() { return "code " + code + " to " + to; }
    }
    public static final List<Mail> OUTBOX = Collections.synchronizedList(new ArrayList<>());
    public static final List<Sms> SMS_OUTBOX = Collections.synchronizedList(new ArrayList<>());

    static final SecureRandom RANDOM = new SecureRandom();
    private static final List<FirebaseUser> accounts = new ArrayList<>();
    private static final Map<String, String[]> links = new HashMap<>(); // oobCode -> {kind, uid, email}
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static volatile FirebaseUser current;

    private static Object app;

    /** The service's state lasts while the app runs: a new run (a new Application) starts it empty. */
    public static synchronized FirebaseAuth getInstance() {
        Object a = com.google.firebase.standin.Values.app();
        if (a != app) { app = a; reset(); }
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() { return current; }

    public String getUid() { FirebaseUser u = current; return u == null ? null : u.getUid(); }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return task(() -> {
            String e = checkEmail(email);
            if (byEmail(e) != null) throw error("ERROR_EMAIL_ALREADY_IN_USE");
            checkPassword(password);
            FirebaseUser u = new FirebaseUser(e, password, null);
            accounts.add(u);
            return signIn(u);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return task(() -> signIn(passwordAccount(email, password)));
    }

    /** Email credential: as signInWithEmailAndPassword. Phone credential: the account with that number, created if none. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return task(() -> {
            if (!(credential instanceof PhoneAuthCredential)) return signIn(passwordAccount(credential.id, credential.secret));
            String phone = PhoneAuthProvider.phoneOf(credential);
            FirebaseUser u = byPhone(phone);
            if (u == null) accounts.add(u = new FirebaseUser(null, null, phone));
            PhoneAuthProvider.used(credential);
            return signIn(u);
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return task(() -> {
            FirebaseUser u = byEmail(checkEmail(email));
            if (u == null) throw error("ERROR_USER_NOT_FOUND");
            mail(u, "resetPassword");
            return null;
        });
    }

    public void signOut() { current = null; }

    /** Forgets all accounts, mails, codes and the signed-in user. */
    public static synchronized void reset() {
        accounts.clear(); links.clear(); OUTBOX.clear(); SMS_OUTBOX.clear();
        PhoneAuthProvider.sessions.clear(); PhoneAuthProvider.requests.clear();
        current = null;
    }

    /** The user opens a verification link from OUTBOX: verifies the address it was sent to. False if the link is unknown or stale. */
    public static synchronized boolean openEmailLink(String link) {
        String[] l = links.get(oobCode(link));
        FirebaseUser u = l == null || !l[0].equals("verifyEmail") ? null : byUid(l[1]);
        if (u == null || !l[2].equals(u.email)) return false;
        links.remove(oobCode(link));
        u.emailVerified = true;
        return true;
    }

    /** The user opens a password-reset link from OUTBOX and sets a new password (at least 6 characters). */
    public static synchronized boolean resetPassword(String link, String newPassword) {
        String[] l = links.get(oobCode(link));
        FirebaseUser u = l == null || !l[0].equals("resetPassword") ? null : byUid(l[1]);
        if (u == null || !l[2].equals(u.email) || newPassword == null || newPassword.length() < 6) return false;
        links.remove(oobCode(link));
        u.password = newPassword;
        return true;
    }

    // ---- shared by FirebaseUser and PhoneAuthProvider (all under the FirebaseAuth.class lock) ----

    interface Op<T> { T run() throws FirebaseAuthException; }

    static <T> Task<T> task(Op<T> op) {
        synchronized (FirebaseAuth.class) {
            try { return Tasks.forResult(op.run()); } catch (FirebaseAuthException e) { return Tasks.forException(e); }
        }
    }

    private static AuthResult signIn(FirebaseUser u) { current = u; return new AuthResult(u); }

    private static FirebaseUser passwordAccount(String email, String password) throws FirebaseAuthException {
        FirebaseUser u = byEmail(checkEmail(email));
        if (u == null) throw error("ERROR_USER_NOT_FOUND");
        if (u.password == null || !u.password.equals(password)) throw error("ERROR_WRONG_PASSWORD");
        return u;
    }

    static void remove(FirebaseUser u) { accounts.remove(u); if (current == u) current = null; }

    static FirebaseUser byEmail(String email) { for (FirebaseUser u : accounts) if (email.equals(u.email)) return u; return null; }
    static FirebaseUser byPhone(String phone) { for (FirebaseUser u : accounts) if (phone.equals(u.phone)) return u; return null; }
    private static FirebaseUser byUid(String uid) { for (FirebaseUser u : accounts) if (uid.equals(u.getUid())) return u; return null; }

    /** Addresses are kept trimmed and lower-cased. */
    static String checkEmail(String email) throws FirebaseAuthException {
        String e = email == null ? "" : email.trim().toLowerCase(java.util.Locale.ROOT);
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+")) throw error("ERROR_INVALID_EMAIL");
        return e;
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6) throw error("ERROR_WEAK_PASSWORD");
    }

    static void mail(FirebaseUser u, String kind) {
        String code = randomId(24);
        links.put(code, new String[] {kind, u.getUid(), u.email});
        OUTBOX.add(new Mail(u.email, kind, "auth://action?mode=" + kind + "&oobCode=" + code));
    }

    private static String oobCode(String link) {
        int i = link == null ? -1 : link.indexOf("oobCode=");
        return i < 0 ? "" : link.substring(i + 8);
    }

    static String randomId(int length) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return b.toString();
    }

    static FirebaseAuthException error(String code) {
        switch (code) {
            case "ERROR_INVALID_EMAIL": return new FirebaseAuthInvalidCredentialsException(code, "The email address is badly formatted.");
            case "ERROR_WRONG_PASSWORD": return new FirebaseAuthInvalidCredentialsException(code, "The password is invalid or the user does not have a password.");
            case "ERROR_WEAK_PASSWORD": return new FirebaseAuthInvalidCredentialsException(code, "The given password is invalid. [ Password should be at least 6 characters ]");
            case "ERROR_INVALID_PHONE_NUMBER": return new FirebaseAuthInvalidCredentialsException(code, "The format of the phone number provided is incorrect.");
            case "ERROR_INVALID_VERIFICATION_CODE": return new FirebaseAuthInvalidCredentialsException(code, "The SMS verification code used to create the phone auth credential is invalid.");
            case "ERROR_INVALID_VERIFICATION_ID": return new FirebaseAuthInvalidCredentialsException(code, "The verification ID used to create the phone auth credential is invalid.");
            case "ERROR_USER_NOT_FOUND": return new FirebaseAuthException(code, "There is no user record corresponding to this identifier. The user may have been deleted.");
            case "ERROR_EMAIL_ALREADY_IN_USE": return new FirebaseAuthException(code, "The email address is already in use by another account.");
            case "ERROR_CREDENTIAL_ALREADY_IN_USE": return new FirebaseAuthException(code, "This credential is already associated with a different user account.");
            case "ERROR_PROVIDER_ALREADY_LINKED": return new FirebaseAuthException(code, "User has already been linked to the given provider.");
            case "ERROR_USER_MISMATCH": return new FirebaseAuthException(code, "The supplied credentials do not correspond to the previously signed in user.");
            default: return new FirebaseAuthException(code, "This user has no email address.");
        }
    }

}
