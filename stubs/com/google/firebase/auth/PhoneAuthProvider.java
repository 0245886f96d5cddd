// Stand-in for Firebase Auth's PhoneAuthProvider (firebase-auth is not served by the registry), part of the
// plain in-memory sign-in service of FirebaseAuth.java: verifyPhoneNumber "sends" a 6-digit code to
// FirebaseAuth.SMS_OUTBOX and calls onCodeSent on the main thread; a malformed number fails with
// FirebaseAuthInvalidCredentialsException, more than 5 codes for one number within an hour with
// FirebaseTooManyRequestsException. A credential is checked when it is used (sign-in, link, update).
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    static final int MAX_CODES_PER_HOUR = 5;
    static final Map<String, String[]> sessions = new HashMap<>(); // verification id -> {phone, code}
    static final Map<String, List<Long>> requests = new HashMap<>(); // phone -> times a code was sent
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    public static PhoneAuthProvider getInstance() { return INSTANCE; }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        synchronized (FirebaseAuth.class) {
            if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{7,14}")) {
                FirebaseException e = FirebaseAuth.error("ERROR_INVALID_PHONE_NUMBER");
                main.post(() -> callbacks.onVerificationFailed(e));
                return;
            }
            long now = System.currentTimeMillis();
            List<Long> sent = requests.computeIfAbsent(phoneNumber, k -> new ArrayList<>());
            sent.removeIf(t -> now - t > 3_600_000L);
            if (sent.size() >= MAX_CODES_PER_HOUR) {
                main.post(() -> callbacks.onVerificationFailed(new FirebaseTooManyRequestsException(
                        "We have blocked all requests from this device due to unusual activity. Try again later.")));
                return;
            }
            sent.add(now);
            String id = FirebaseAuth.randomId(40);
            String code = String.format(java.util.Locale.ROOT, "%06d", FirebaseAuth.RANDOM.nextInt(1_000_000));
            sessions.put(id, new String[] {phoneNumber, code});
            FirebaseAuth.SMS_OUTBOX.add(new FirebaseAuth.Sms(phoneNumber, code, id));
            main.post(() -> callbacks.onCodeSent(id, new ForceResendingToken()));
        }
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The number a code was sent to, if the credential's id and code match a sent SMS. */
    static String phoneOf(AuthCredential c) throws FirebaseAuthException {
        String[] s = sessions.get(c.id);
        if (s == null) throw FirebaseAuth.error("ERROR_INVALID_VERIFICATION_ID");
        if (!s[1].equals(c.secret)) throw FirebaseAuth.error("ERROR_INVALID_VERIFICATION_CODE");
        return s[0];
    }

    /** A code signs in or links once. */
    static void used(AuthCredential c) { sessions.remove(c.id); }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);
        public abstract void onVerificationFailed(FirebaseException e);
        public void onCodeSent(String verificationId, ForceResendingToken token) {}
    }

    public static class ForceResendingToken {
        ForceResendingToken() {}
    }
}
