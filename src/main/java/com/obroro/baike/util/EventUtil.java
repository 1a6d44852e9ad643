/*
 * Wraps the default EventBus so that posting, registering and unregistering tolerate null and
 * repeated calls. post drops null events, register skips subscribers that are already registered,
 * and unregister acts only on registered ones.
 */
package com.obroro.baike.util;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Thin helpers around the default EventBus.
 */
public class EventUtil {

    private static final String TAG = "EventUtil";

    public static void post(Object event) {
        if (event == null) {
            return;
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Base classes register every screen, including those without a public @Subscribe method.
     * EventBus refuses such a subscriber, so that refusal is only logged. A subscriber that is
     * already registered is left as it is.
     */
    public static void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        EventBus bus = EventBus.getDefault();
        // Checking first avoids the exception EventBus throws when the same object is registered a
        // second time.
        if (bus.isRegistered(subscriber)) {
            return;
        }
        try {
            bus.register(subscriber);
        } catch (EventBusException e) {
            Log.i(TAG, "register: " + subscriber.getClass().getSimpleName() + " has no subscriber methods");
        }
    }

    public static void unregister(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        EventBus bus = EventBus.getDefault();
        // The check turns a second unregister, or one with no register before it, into a no-op.
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
