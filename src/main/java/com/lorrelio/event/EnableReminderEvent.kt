/*
 * Event carrying a reminder, possibly null, and its new enabled state.
 */
package com.lorrelio.event

import com.lorrelio.model.Reminder

class EnableReminderEvent(val reminder: Reminder?, val isEnabled: Boolean)
