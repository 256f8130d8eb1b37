/*
 * A name-keyed publish/subscribe hub built on java.util.Observable. addObserver creates one
 * Observable per notification name on first use. postNotification wraps the name and an optional
 * payload in a Notification and delivers it to that name's observers. Posting a name that has
 * never had an observer does nothing.
 */
package com.privotec.mobile.acs.services;

import android.util.Log;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

@Singleton
public class NotificationService {
    static class Notifications extends Observable {

        void postNotification(Notification notification) {
            // Observable.notifyObservers delivers only after setChanged, so omitting this call
            // would silently drop every post.
            setChanged();
            notifyObservers(notification);
        }
    }


    private Map<String, Notifications> observersMap = new HashMap<>();

    public void addObserver(Observer observer, String notificationName) {
        Log.i("GREET", "addObserver " + notificationName);
        Notifications observers = observersMap.get(notificationName);
        if (observers == null) {
            observers = new Notifications();
            observersMap.put(notificationName, observers);
        }

        observers.addObserver(observer);
    }

    /**
     * An emptied Observable stays in the map, ready for later observers.
     */
    public void removeObserver(Observer observer, String notificationName) {
        Notifications observers = observersMap.get(notificationName);
        if (observers != null) {
            observers.deleteObserver(observer);
        }
    }

    public void postNotification(String notificationName) {
        postNotification(notificationName, null);
    }

    public void postNotification(String notificationName, Object object) {
        Notifications observers = observersMap.get(notificationName);
        if (observers != null) {
            Notification notification = new Notification(notificationName);
            notification.object = object;

            observers.postNotification(notification);
        }
    }

    public static class Notification {
        public final String name;
        public Object object = null;

        /**
         * The private constructor means instances come only from postNotification.
         */
        private Notification(String name) {
            this.name = name;
        }
    }
}
