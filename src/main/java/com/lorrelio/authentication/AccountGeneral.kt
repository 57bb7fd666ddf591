/*
 * Shared constants: the account type resource id and two auth token type names, each with a
 * readable label.
 */
package com.lorrelio.authentication

import com.lorrelio.R

object AccountGeneral {
    /**
     * Account type id
     */
    @JvmField
    val ACCOUNT_TYPE = R.string.account_type

    /**
     * Auth token types
     */
    const val AUTHTOKEN_TYPE_READ_ONLY = "Read only"
    const val AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to a Melon account"

    const val AUTHTOKEN_TYPE_FULL_ACCESS = "Full access"
    const val AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to a Melon account"
}
