// Stand-in for Firebase's RemoteMessage: a sender id plus a data map that keeps the order
// the entries were given in. The public constructor is for the host or a test to make one.
package com.google.firebase.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(data);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
