package com.lorrelio.authentication

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Hands the system the app's AccountAuthenticator.
 */
class AuthenticatorService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return AccountAuthenticator(this).iBinder
    }
}
