// Stand-in for Kochava's Event: no tracker server here; an event keeps what it is given and send()
// writes it to the log.
package com.kochava.tracker.events;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each field under a fixed key in the order first set; setting one again replaces its value
 * in place.
 */
public class Event {
    private static final String TAG = "Kochava";

    private final EventType eventType;
    private final Map<String, Object> data = new LinkedHashMap<>();

    private Event(EventType eventType) {
        this.eventType = eventType;
    }

    public static Event buildWithEventType(EventType eventType) {
        return new Event(eventType);
    }

    public void setAdType(String adType) {
        data.put("ad_type", adType);
    }

    public void setAdNetworkName(String adNetworkName) {
        data.put("ad_network_name", adNetworkName);
    }

    public void setAdPlacement(String adPlacement) {
        data.put("ad_placement", adPlacement);
    }

    public void setName(String name) {
        data.put("name", name);
    }

    public void setPrice(double price) {
        data.put("price", price);
    }

    public void setCurrency(String currency) {
        data.put("currency", currency);
    }

    public void send() {
        Log.i(TAG, "Event " + eventType + " " + data);
    }
}
