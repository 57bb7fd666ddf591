/*
 * Account requests from the system land here. Adding an account always returns an intent for
 * LoginActivity. A token request returns the token cached in AccountManager, or the same login
 * intent marked as re-authentication when none is cached. Token types map to their display labels,
 * and the remaining operations are not supported and return null or a false result.
 */
package com.lorrelio.authentication

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lorrelio.activity.onboarding.LoginActivity
import com.lorrelio.utils.IntentUtils

/**
 * Authenticator of the app's account type: the auth token is the API secret that
 * UserSingleton stored at sign-in; without one the login screen is handed back.
 */
class AccountAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
                            requiredFeatures: Array<out String>?, options: Bundle?): Bundle {
        // Only this path sends IS_ADDING_NEW_ACCOUNT as true.
        return loginIntent(response, accountType, authTokenType, true)
    }

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account, authTokenType: String?,
                              options: Bundle?): Bundle {
        // peekAuthToken reads only the cached token and does not call back into this
        // authenticator.
        val authToken = AccountManager.get(context).peekAuthToken(account, authTokenType)
        if (authToken.isNullOrEmpty()) {
            // A null or empty token sends the user to log in again for this existing account.
            return loginIntent(response, account.type, authTokenType, false)
        }
        val result = Bundle()
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken)
        return result
    }

    override fun getAuthTokenLabel(authTokenType: String?): String? {
        return when (authTokenType) {
            AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS -> AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL
            AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY -> AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY_LABEL
            else -> null
        }
    }

    /**
     * A null result here and in the two methods below means the operation is not handled.
     */
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                                   options: Bundle?): Bundle? = null

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle {
        val result = Bundle()
        // Every feature query is answered false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)
        return result
    }

    private fun loginIntent(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
                            isAdding: Boolean): Bundle {
        val intent = Intent(context, LoginActivity::class.java)
        intent.putExtra(IntentUtils.Extra.ACCOUNT_TYPE, accountType)
        intent.putExtra(IntentUtils.Extra.AUTH_TYPE, authTokenType)
        intent.putExtra(IntentUtils.Extra.IS_ADDING_NEW_ACCOUNT, isAdding)
        // The response travels with the intent so the login screen can reply to the AccountManager
        // caller that is waiting.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        val bundle = Bundle()
        // KEY_INTENT makes AccountManager launch this intent instead of returning a token.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent)
        return bundle
    }
}
