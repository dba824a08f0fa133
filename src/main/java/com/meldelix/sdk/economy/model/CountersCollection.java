/*
 * Sums counter values into a map of day to counter type to total. addAll turns each counter's date
 * into a day key, and loadCountersFromMap merges totals already keyed that way. Both go through
 * add, which creates missing entries, and every public method locks the collection.
 */
package com.meldelix.sdk.economy.model;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counter totals by day ("yyyy-MM-dd") and counter type, sent as {"<day>":{"<type>":n}}.
 */
public class CountersCollection {

    private final Map<String, Map<String, Integer>> mCounters = new HashMap<String, Map<String, Integer>>();

    public synchronized void addAll(List<Counter> counters) {
        // A new formatter is made for each call, since SimpleDateFormat is not thread-safe; it
        // uses the device's default time zone, and Locale.US keeps the digits ASCII.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (Counter counter : counters) {
            add(dayFormat.format(counter.getDate()), counter.getType(), counter.getValue());
        }
    }

    /**
     * Adds the totals of the map to the ones held.
     */
    public synchronized void loadCountersFromMap(Map<String, Map<String, Integer>> counters) {
        for (Map.Entry<String, Map<String, Integer>> day : counters.entrySet()) {
            for (Map.Entry<String, Integer> counter : day.getValue().entrySet()) {
                add(day.getKey(), counter.getKey(), counter.getValue());
            }
        }
    }

    private void add(String day, String type, int value) {
        Map<String, Integer> totals = mCounters.get(day);
        if (totals == null) {
            totals = new HashMap<String, Integer>();
            mCounters.put(day, totals);
        }
        Integer total = totals.get(type);
        // A missing total starts at 0: counters of 2 and 3 for "click" on the same day give 5.
        totals.put(type, (total == null ? 0 : total) + value);
    }

    public synchronized boolean isEmpty() {
        return mCounters.isEmpty();
    }

    public synchronized void clearAll() {
        mCounters.clear();
    }

    public synchronized Map<String, Map<String, Integer>> getCountersCollection() {
        // Returns the held map itself, not a copy.
        return mCounters;
    }

    public synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Map<String, Integer>> day : mCounters.entrySet()) {
                // Each day's inner map becomes a nested object of counter type to total.
                json.put(day.getKey(), new JSONObject(day.getValue()));
            }
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }
}
