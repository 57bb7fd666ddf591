/*
 * Holds an optional display name, which defaults to null.
 */
package com.lorrelio.utils

class UserInConversation(val name: String? = null)
