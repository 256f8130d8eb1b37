package com.privotec.publishingsdk.CrossDevicePersistency;

import android.util.Log;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.services.CrossDevicePersistency;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.services.CrossDevicePersistencyInternal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's key/values, kept on the device and, while a player is signed in to Google Play Games, in the player's saved game,
 * so that the player's other devices share them.
 */
public class CrossDevicePersistencyImpl implements CrossDevicePersistency, CrossDevicePersistencyInternal {
    private static final String TAG = CrossDevicePersistencyImpl.class.getSimpleName();
    /** The store's name on the device and of the player's saved game. */
    public static final String STORE_NAME = "psdkCrossDevicePersistency";
    /** onStoreChangeReasonKey's reason: the saved game met at sign-in holds other values for the keys. */
    public static final long REASON_SIGN_IN = 1;

    private final CrossDevicePersistencyDelegate mDelegate;
    private final LocalStorage mLocalStorage;
    private JSONObject mStore;
    private Player mPlayer;
    /**
     * The player's saved game as read at the last sign-in.
     */
    private JSONObject mSavedStore;
    /**
     * Keys whose device and saved-game values differed at the last sign-in. onStoreChangeResponse
     * needs them set before it is called.
     */
    private String[] mChangedKeys;

    public CrossDevicePersistencyImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr appLifeCycleMgr, CrossDevicePersistencyDelegate delegate, JSONObject config) {
        mDelegate = delegate;
        mLocalStorage = new LocalStorage(appInfo.getActivity());
        try {
            // A missing store starts empty. An unreadable one is logged and replaced with an empty
            // store, which the next keep writes over.
            mStore = new JSONObject(mLocalStorage.hasKey(STORE_NAME) ? mLocalStorage.getString(STORE_NAME) : "{}");
        } catch (JSONException e) {
            Log.e(TAG, "the store on the device can't be read: " + e.getMessage());
            mStore = new JSONObject();
        }
    }

    @Override
    public synchronized boolean setObject(String key, Object value) {
        try {
            // org.json removes the key when value is null, and throws for NaN or infinite numbers.
            mStore.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "setObject: " + key + " not kept, " + e.getMessage());
            return false;
        }
        // The device copy is written first. The saved game is written only while a player is
        // signed in.
        keep();
        if (mPlayer != null)
            writeSavedGame();
        return true;
    }

    @Override
    public synchronized Object objectForKey(String key) {
        return mStore.opt(key);
    }

    // Loads the player's saved game: keys only it holds are taken, keys whose values differ wait for the game's answer.
    @Override
    public synchronized void onSignedInToGooglePlayServices(Object entry) {
        mPlayer = (Player) entry;
        List<String> taken = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        try {
            byte[] saved = Games.readSavedGame(mPlayer, STORE_NAME);
            // A null read counts as an empty saved game.
            mSavedStore = new JSONObject(saved == null ? "{}" : new String(saved, StandardCharsets.UTF_8));
            for (Iterator<String> keys = mSavedStore.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!mStore.has(key)) {
                    mStore.put(key, mSavedStore.get(key));
                    taken.add(key);
                } else if (!String.valueOf(mStore.get(key)).equals(String.valueOf(mSavedStore.get(key)))) {
                    changed.add(key);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "the saved game can't be read: " + e.getMessage());
            // On a read error nothing is written back and mChangedKeys keeps its earlier value.
            return;
        }
        mChangedKeys = changed.toArray(new String[0]);
        if (!taken.isEmpty()) {
            keep();
            mDelegate.onUpdate(taken.toArray(new String[0]));
        }
        // With no conflicts the merged store is written back at once. Otherwise the write waits
        // for onStoreChangeResponse, so the saved values aren't overwritten before the game
        // chooses.
        if (changed.isEmpty())
            writeSavedGame();
        else
            mDelegate.onStoreChangeReasonKey(mChangedKeys, REASON_SIGN_IN);
    }

    // The game's answer to a store change: REMOTE takes the saved game's values, LOCAL keeps the device's; the saved game gets the store.
    @Override
    public synchronized void onStoreChangeResponse(String response) {
        // valueOf throws IllegalArgumentException unless response is exactly a constant's name.
        if (ConflictResolutionResponse.valueOf(response) == ConflictResolutionResponse.REMOTE) {
            try {
                for (String key : mChangedKeys)
                    mStore.put(key, mSavedStore.get(key));
            } catch (JSONException e) {
                Log.e(TAG, "the saved game's values can't be taken: " + e.getMessage());
                return;
            }
            keep();
            mDelegate.onUpdate(mChangedKeys);
        }
        // Whichever answer is given, the saved game ends equal to the device store.
        writeSavedGame();
    }

    private void keep() {
        mLocalStorage.setString(STORE_NAME, mStore.toString());
    }

    private void writeSavedGame() {
        Games.writeSavedGame(mPlayer, STORE_NAME, mStore.toString().getBytes(StandardCharsets.UTF_8));
    }
}
