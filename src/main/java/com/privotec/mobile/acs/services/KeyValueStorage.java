package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Key value storage backed by SharedPreferences.
 * Writes are queued and committed on a background thread.
 */
@Singleton
public class KeyValueStorage implements Runnable {

	Activity mMainActivity;
	SharedPreferences mPrefs;
	List<Pair<String,String>> mKeyValues;


	/**
	 * Background writer. Every second it drains the queue, committing each pair separately, and it
	 * never exits.
	 */
	@Override
	public void run() {
		while(true) {
			try {
				Thread.sleep(1000);
				// isEmpty is read outside the lock, but only this thread removes items, so next()
				// under the lock always finds an element.
				while(!mKeyValues.isEmpty()) {
					Pair<String, String> pair;
					synchronized (mKeyValues) {
						Iterator<Pair<String,String>> i = mKeyValues.iterator();
						pair = i.next();
						i.remove();
					}
					mPrefs.edit().putString(pair.first, pair.second).commit();
				}
			} catch(InterruptedException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Must be called before any other method. It creates the queue, uses a preferences file named
	 * after the package, and starts the writer thread. Each call starts another thread.
	 */
	public void setMainActivity(Activity argMainActivity) {
		this.mMainActivity = argMainActivity;
		this.mPrefs = argMainActivity.getSharedPreferences(argMainActivity.getPackageName(), Context.MODE_PRIVATE);
		mKeyValues = new ArrayList<Pair<String,String>>();
		new Thread(this).start();
	}

	/**
	 * Queues a value to be written to the storage.
	 */
	public boolean writeKeyValue(String argKey, String argVal) {
		synchronized (mKeyValues) {
			mKeyValues.add(new Pair<String,String>(argKey,argVal));
		}
		return true;
	}
	
	/**
	 * Returns true if key exists
	 */
	public boolean hasKey(String argKey) {
		return mPrefs.contains(argKey);
	}

	/**
	 * Reads a value from the storage.
	 */
	public String readKeyValue(String argKey) {
		return mPrefs.getString(argKey, null);
	}
	
	/**
	 * Delete a key value pair from the storage.
	 */
	public boolean deleteKeyValue(String argKey) {

		// Synchronous. A write still queued for the same key can recreate the key afterwards.
		return mPrefs.edit().remove(argKey).commit();
	}
	
	/**
	 * Returns the application name title.
	 */
	public String getApplicationName() { 
		return mMainActivity.getString(mMainActivity.getApplicationInfo().labelRes);
	}
}
