/*
 * Event holding an unread count, which stays mutable after creation.
 */
package com.lorrelio.event

class NotificationCountEvent(var unreadCount: Int)
