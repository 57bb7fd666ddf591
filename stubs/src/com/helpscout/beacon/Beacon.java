// Stand-in for the Help Scout Beacon SDK (support chat): keeps the beacon id, who is identified and
// their attributes, readable so a test can see them; no support service is reached.
package com.helpscout.beacon;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Beacon {

    private static String beaconId;
    private static String email;
    private static String name;
    private static final Map<String, String> attributes = new HashMap<>();

    private Beacon() {
    }

    /**
     * Forgets the identified user and their attributes.
     */
    public static void clear() {
        email = null;
        name = null;
        attributes.clear();
    }

    public static void identify(String email, String name) {
        Beacon.email = email;
        Beacon.name = name;
    }

    public static void addAttributeWithKey(String key, String value) {
        attributes.put(key, value);
    }

    public static String getBeaconId() {
        return beaconId;
    }

    public static String getEmail() {
        return email;
    }

    public static String getName() {
        return name;
    }

    public static Map<String, String> getAttributes() {
        return attributes;
    }

    public static class Builder {

        private String beaconId;

        public Builder withContext(Context context) {
            return this;
        }

        public Builder withBeaconId(String beaconId) {
            this.beaconId = beaconId;
            return this;
        }

        public Beacon build() {
            Beacon.beaconId = beaconId;
            return new Beacon();
        }
    }
}
