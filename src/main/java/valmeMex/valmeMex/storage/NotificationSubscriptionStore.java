/*
 * Stores a set of app guids in private SharedPreferences under one key, so it persists across
 * restarts.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the guids of the apps whose notifications the user is subscribed to, across restarts.
 */
public class NotificationSubscriptionStore
{
    private static final String PREFERENCES_NAME = "notification_subscriptions";
    private static final String SUBSCRIBED_GUIDS_KEY = "subscribed_app_guids";

    private final SharedPreferences preferences;

    public NotificationSubscriptionStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void subscribeForNotifications(String appGuid) {
        // The set from getStringSet must not be changed in place, so a copy is edited and written
        // back as a new set.
        Set<String> guids = new HashSet<>(preferences.getStringSet(SUBSCRIBED_GUIDS_KEY, new HashSet<String>()));
        guids.add(appGuid);
        // apply writes in the background; adding a guid already present leaves the set unchanged.
        preferences.edit().putStringSet(SUBSCRIBED_GUIDS_KEY, guids).apply();
    }
}
