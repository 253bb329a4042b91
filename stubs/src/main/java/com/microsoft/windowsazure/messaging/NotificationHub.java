// Stand-in for the Azure Notification Hubs client (NotificationHub), which no package registry serves:
// it keeps the registrations it is given in memory (per hub: token -> tags) instead of sending them to Azure.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationHub {
    private static final Map<String, Map<String, List<String>>> registrations = new HashMap<>();

    private final String hubPath;

    public NotificationHub(String hubPath, String connectionString, Context context) {
        this.hubPath = hubPath;
    }

    /**
     * Registers the device token under the tags; registering a token again replaces its tags.
     */
    public void register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.isEmpty()) {
            throw new IllegalArgumentException("pnsHandle");
        }
        synchronized (registrations) {
            registrations.computeIfAbsent(hubPath, k -> new HashMap<>())
                    .put(pnsHandle, Collections.unmodifiableList(Arrays.asList(tags.clone())));
        }
    }

    /**
     * The registrations the hub holds: token -> tags.
     */
    public static Map<String, List<String>> registrations(String hubPath) {
        synchronized (registrations) {
            return new HashMap<>(registrations.getOrDefault(hubPath, Collections.emptyMap()));
        }
    }
}
