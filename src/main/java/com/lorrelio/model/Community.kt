package com.lorrelio.model

/**
 * A community the user belongs to, listed under the user's "communities".
 */
class Community : RailsObject()
