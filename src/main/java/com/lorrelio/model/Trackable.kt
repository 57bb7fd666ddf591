/*
 * Trackable is an abstract RailsObject subtype that declares no members of its own.
 */
package com.lorrelio.model

abstract class Trackable : RailsObject()
