// Stand-in for Kochava's event types: the kinds of event the app sends.
package com.kochava.tracker.events;

public enum EventType {
    AD_VIEW,
    PURCHASE;
}
