/*
 * Null-safe input checks. Email must fully match Android's EMAIL_ADDRESS pattern, a password needs
 * at least 8 characters, and phone and name only need to be non-empty.
 */
package com.lorrelio.utils;

import android.util.Patterns;

/**
 * Class used for validating different parameters;
 * Email, Password, ...
 */
public class Validations {

    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidPassword(CharSequence password) {
        return (password != null && password.toString().length() >= 8);
    }

    /**
     * Any non-empty text passes, including spaces or letters, since no format is checked.
     */
    public static boolean isValidPhone(CharSequence phone) {
        return (phone != null && phone.toString().length() >= 1);
    }

    public static boolean isValidName(CharSequence name) {
        return (name != null && name.toString().length() >= 1);
    }
}
