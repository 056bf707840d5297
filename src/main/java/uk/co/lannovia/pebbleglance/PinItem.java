/*
 * Holds one pin configuration and converts it to and from JSON with Gson, which maps field names
 * to JSON keys; toString returns the same JSON.
 */
package uk.co.lannovia.pebbleglance;

import com.google.gson.Gson;

class PinItem {
    String id = "";
    boolean enabled = true;
    String type = "";
    String config = "";
    int start_h = 0;
    int start_m = 0;
    int end_h = 0;
    int end_m = 0;
    int freq = 0;
    long next = 0;
    public String token;

    public PinItem(String type) {
        this.type = type;
        int r = (int) (Math.random() * 1000000);
        // The id is the type plus a random number below 1000000, e.g. type "t" gives something
        // like "t-482913"; uniqueness is not checked.
        id = type + "-" + r;
    }

    String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    static PinItem fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, PinItem.class);
    }

    /**
     * Example: an enabled item with config "x" gives "Enabled x", and a disabled one gives
     * "Disabled x".
     */
    public String getSummary() {
        StringBuffer sb = new StringBuffer();
        if (enabled)
            sb.append("Enabled");
        else
            sb.append("Disabled");
        sb.append(" ").append(config);
        return sb.toString();
    }

    public String toString() {
        return toJson();
    }

}
