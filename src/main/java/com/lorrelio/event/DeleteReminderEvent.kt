/*
 * Event carrying the reminder to delete, which may be null.
 */
package com.lorrelio.event

import com.lorrelio.model.Reminder

class DeleteReminderEvent(val reminder: Reminder?)
