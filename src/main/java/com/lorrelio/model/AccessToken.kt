package com.lorrelio.model

/**
 * Session credential from sign-in. Requests are signed with the token and a hash of the secret.
 */
class AccessToken(val token: String, val secret: String)
