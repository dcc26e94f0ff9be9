/*
 * One status alert: a stable key, its severity and display text.
 */
package com.brarotra.revdash

class CarAlert(val key: String, val level: AlertLevel, val text: String)
