/*
 * Builds the settings screen from the general preferences XML and attaches a handler object to
 * each preference whose key starts with Constants.PACKAGE_NAME, using that key as the fully
 * qualified name of a PreferenceHandler subclass. onCreate finds these preferences with a
 * recursive walk, then creates, configures and stores one handler per key. onResume and onPause
 * register and unregister both this activity's shared preference listener and each stored
 * handler's change listener, so handlers receive changes only while the screen is in the
 * foreground.
 */
package com.epam.sec.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;

import com.epam.sec.Constants;
import com.epam.sec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SettingsActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener{

  protected static final String TAG = SettingsActivity.class.getSimpleName();
  /**
   * Keyed by preference key, which is also the handler class name; filled once in onCreate and
   * walked in onResume and onPause.
   */
  private HashMap<String, PreferenceHandler> preferenceHandlers = new HashMap<String, PreferenceHandler>();

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.pref_general);
    List<Preference> allPreferences = findAllPreferences(Constants.PACKAGE_NAME);
    for (Preference preference : allPreferences) {
      String key = preference.getKey();
      PreferenceHandler preferenceHandler = null;
      try {
        // The key is loaded as a class, so newInstance needs a public no-argument constructor; a
        // class that is not a PreferenceHandler fails the cast on assignment and lands in the
        // generic catch below.
        @SuppressWarnings("unchecked")
        Class<? extends PreferenceHandler> preferenceHandlerClass = (Class<? extends PreferenceHandler>) Class.forName(key);
        preferenceHandler = preferenceHandlerClass.newInstance();
        // All three setters must run before init, which throws IllegalStateException if any of
        // them was skipped.
        preferenceHandler.setPreferenceManager(getPreferenceManager());
        preferenceHandler.setContext(getApplicationContext());
        preferenceHandler.setPreference(preference);
        preferenceHandler.init();
      } catch (ClassNotFoundException e) {
        Log.e(TAG, "Cannot find handler:" + key, e);
      } catch (Exception e) {
        Log.e(TAG, "Cannot instantiate handler:" + key, e);
      }
      // preferenceHandler is non-null as soon as newInstance returns, so only a missing class or a
      // failed instantiation keeps a key out of the map.
      if (preferenceHandler != null) {
        preferenceHandlers.put(key, preferenceHandler);
      }
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onResume() {
    super.onResume();
    getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "OnSharedPreferenceChangeListener registered");
    }
    // Each handler sets itself as its preference's change listener; onPause clears it again,
    // keeping the two calls paired.
    for (Iterator<PreferenceHandler> iterator = preferenceHandlers.values()
        .iterator(); iterator.hasNext();) {
      PreferenceHandler preferenceHandler = iterator.next();
      preferenceHandler.registerListeners();
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onPause() {
    super.onPause();
    getPreferenceScreen().getSharedPreferences()
         .unregisterOnSharedPreferenceChangeListener(this);
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "OnSharedPreferenceChangeListener unregistered");
    }
    for (Iterator<PreferenceHandler> iterator = preferenceHandlers.values()
        .iterator(); iterator.hasNext();) {
      PreferenceHandler preferenceHandler = iterator.next();
      preferenceHandler.unRegisterListeners();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
      String key) {
    // Only logs the changed key; per-preference work goes through each handler's own change
    // listener instead.
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "onSharedPreferenceChanged with key: " + key);
    }
  }

  @SuppressWarnings("deprecation")
  private List<Preference> findAllPreferences(String prefix) {
    List<Preference> preferenceList = new ArrayList<Preference>();
    findAllPreferences(prefix, getPreferenceScreen(), preferenceList);
    return preferenceList;
  }

  /**
   * Depth-first walk: a preference whose key starts with the prefix is collected and its children,
   * if it is a group, are not visited. Null keys never match, and any non-matching group is
   * searched, so a category without a key still yields its matching children.
   */
  @SuppressWarnings("deprecation")
  private void findAllPreferences(String prefix, PreferenceGroup preferenceGroup, List<Preference> preferenceList) {
    int preferenceCount = preferenceGroup.getPreferenceCount();
    for (int i = 0; i < preferenceCount; i++) {
      Preference preference = preferenceGroup.getPreference(i);
      String key = preference.getKey();
      if (key != null && key.startsWith(prefix)) {
        preferenceList.add(preference);
      } else if (preference instanceof PreferenceGroup) {
        findAllPreferences(prefix, (PreferenceGroup) preference, preferenceList);
      }
    }
  }

  /**
   * Base for the per-preference handlers created by reflection in onCreate; a subclass implements
   * onPreferenceChange and receives calls only between registerListeners and unRegisterListeners.
   */
  public static abstract class PreferenceHandler implements Preference.OnPreferenceChangeListener {

    private PreferenceManager mPreferenceManager;
    private Context mContext;
    private Preference mPreference;

    @SuppressWarnings("deprecation")
    public void setPreferenceManager(PreferenceManager preferenceManager) {
      mPreferenceManager = preferenceManager;
    }

    public void setContext(Context context) {
      mContext = context;
    }

    public void setPreference(Preference preference) {
      mPreference = preference;
    }

    @SuppressWarnings("deprecation")
    public PreferenceManager getPreferenceManager() {
      return mPreferenceManager;
    }

    public Context getContext() {
      return mContext;
    }

    public Preference getPreference() {
      return mPreference;
    }

    @SuppressWarnings("deprecation")
    protected void init() {
      if (mContext == null) {
        throw new IllegalStateException("Please call setContext() before");
      }
      if (mPreferenceManager == null) {
        throw new IllegalStateException("Please call setPreferenceManager() before");
      }
      if (mPreference == null) {
        throw new IllegalStateException("Please call setPreference() before");
      }
    }

    protected void registerListeners() {
      mPreference.setOnPreferenceChangeListener(this);
    }

    protected void unRegisterListeners() {
      // A preference holds a single change listener, so setting null removes this handler's
      // listener.
      mPreference.setOnPreferenceChangeListener(null);
    }
  }
}
