/*
 * Status values for GpsSource, from missing permission to active fix.
 */
package com.brarotra.revdash.drive

enum class GpsState { NO_PERMISSION, DISABLED, SEARCHING, FIX }
