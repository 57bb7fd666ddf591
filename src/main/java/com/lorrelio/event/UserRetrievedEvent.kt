/*
 * Event holding the retrieved user, which may be null.
 */
package com.lorrelio.event

import com.lorrelio.model.User

class UserRetrievedEvent(val user: User?)
