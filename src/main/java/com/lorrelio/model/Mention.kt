package com.lorrelio.model

/**
 * A user mentioned in a post or reply.
 */
class Mention : RailsObject()
