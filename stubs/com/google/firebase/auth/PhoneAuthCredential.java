// Stand-in for Firebase Auth's PhoneAuthCredential (firebase-auth is not served by the registry): a verification
// id and the SMS code the user typed; PhoneAuthProvider checks them when the credential is used.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential(String verificationId, String smsCode) { super(verificationId, smsCode); }
}
