/*
 * Exposes a popup ad to Unity scripts as static calls on one lazily created instance, which holds
 * the host Activity, the PopupAd and the name of the Unity object that receives events.
 * createPopupAd has to come first: it stores the Activity at once and builds the PopupAd on the UI
 * thread. Every other call except setCallbackHandlerName posts its work through that Activity to
 * the UI thread, and the work is dropped with an error log if either object is still missing. Ad
 * lifecycle callbacks from PopupAd come back through the listener methods and are forwarded with
 * UnitySendMessage to the named object.
 */
package com.tordetec.unity;

import android.app.Activity;
import android.util.Log;

import com.tordetec.appsponsorsdk.PopupAd;
import com.unity3d.player.UnityPlayer;

public class TordeTecPlugin implements PopupAd.PopupAdListener {

    private static final String LOGTAG = "TordeTecPlugin";
    public static final String VERSION = "1.0";
    /**
     * Created on the first instance() call and never replaced, so all static entry points share
     * its fields.
     */
    private static TordeTecPlugin instance;

    /**
     * Set only by createPopupAd. The static methods use it both as a readiness check and as the
     * way to reach the UI thread.
     */
    private Activity activity;
    /**
     * Built and used only on the UI thread; it stays null until the Runnable posted by
     * createPopupAd has run.
     */
    private PopupAd popupAd;
    /**
     * Name of the Unity object that receives event messages; while it is null, every listener
     * callback does nothing.
     */
    private String callbackHandlerName;

    /**
     * Private, so instances come only from instance().
     */
    private TordeTecPlugin () { }

    public static void createPopupAd(final Activity activity, final String zoneId) {
        Log.d(LOGTAG, "called createPopupAd in Java code");
        final TordeTecPlugin plugin = TordeTecPlugin.instance();
        plugin.activity = activity;
        // Construction happens later on the UI thread, so popupAd may still be null when this
        // returns. A load() made right after still finds it, because runOnUiThread either runs the
        // work at once on the UI thread or queues it behind this Runnable. Calling again replaces
        // both the PopupAd and its listener.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                plugin.popupAd = new PopupAd(activity, zoneId);
                plugin.popupAd.setPopupAdListener(plugin);
            }
        });
    }

    /**
     * Forwards the flag to PopupAd.devMode on the UI thread; a call made before createPopupAd is
     * logged and dropped, not kept for later.
     */
    public static void devMode(final boolean enabled) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.devMode(enabled);
                }
            });
        }
    }

    /**
     * The static methods call this on entry, so the object exists even before createPopupAd has
     * stored an Activity.
     */
    public static TordeTecPlugin instance() {
        if (instance == null) {
            instance = new TordeTecPlugin();
        }
        return instance;
    }

    /**
     * Starts PopupAd.load on the UI thread; the outcome arrives later through the listener
     * callbacks, not as a return value.
     */
    public static void load() {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        // Only the Activity can be checked here; the popupAd check must wait until the work runs
        // on the UI thread, where construction happens.
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.load();
                }
            });
        }
    }

    /**
     * Returns as soon as the work is posted, before PopupAd.presentAd has run.
     */
    public static void presentAd() {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before presentAd.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting presentAd.");
                        return;
                    }
                    plugin.popupAd.presentAd();
                }
            });
        }
    }

    /**
     * Stored directly, without the UI thread and without needing createPopupAd, so it can be set
     * in any order. Events raised before it is set are lost.
     */
    public static void setCallbackHandlerName(String objectName) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        plugin.callbackHandlerName = objectName;
    }

    /**
     * Passes the string unchanged to PopupAd.setCity on the UI thread. Like the other targeting
     * setters below, a call made before createPopupAd is lost, so targeting must be set after it.
     */
    public static void setCity(final String city) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setCity(city);
                }
            });
        }
    }

    /**
     * Same pattern, forwarding to PopupAd.setCountry.
     */
    public static void setCountry(final String country) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setCountry(country);
                }
            });
        }
    }

    /**
     * The string is not checked here; whatever PopupAd.setGender accepts is what counts.
     */
    public static void setGender(final String gender) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setGender(gender);
                }
            });
        }
    }

    /**
     * The whole keywords string is passed as one value, with no splitting here.
     */
    public static void setKeywords(final String keywords) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setKeywords(keywords);
                }
            });
        }
    }

    /**
     * Forwards to PopupAd.setMetro on the UI thread.
     */
    public static void setMetro(final String metro) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setMetro(metro);
                }
            });
        }
    }

    /**
     * Forwards to PopupAd.setRegion on the UI thread.
     */
    public static void setRegion(final String region) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setRegion(region);
                }
            });
        }
    }

    /**
     * setUCity, setUCountry and setUZip call setters on PopupAd that are separate from setCity,
     * setCountry and setZip; this class does not link the two sets.
     */
    public static void setUCity(final String uCity) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setUCity(uCity);
                }
            });
        }
    }

    public static void setUCountry(final String uCountry) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setUCountry(uCountry);
                }
            });
        }
    }

    /**
     * Forwards to PopupAd.setUZip on the UI thread.
     */
    public static void setUZip(final String uZip) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setUZip(uZip);
                }
            });
        }
    }

    /**
     * The year of birth stays a string; there is no parsing or range check here.
     */
    public static void setYob(final String yob) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setYob(yob);
                }
            });
        }
    }

    /**
     * Forwards to PopupAd.setZip on the UI thread.
     */
    public static void setZip(final String zip) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.setZip(zip);
                }
            });
        }
    }

    /**
     * Separate from devMode; both flags are applied on the UI thread in the order of the calls.
     */
    public static void testMode(final boolean enabled) {
        TordeTecPlugin plugin = TordeTecPlugin.instance();
        if (plugin.activity == null) {
            Log.e(LOGTAG, "Activity is null. Call createPopupAd before load.");
        } else {
            plugin.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (plugin.popupAd == null) {
                        Log.e(LOGTAG, "PopupAd is null. Aborting load.");
                        return;
                    }
                    plugin.popupAd.testMode(enabled);
                }
            });
        }
    }

    /**
     * The second argument names the method Unity calls on the handler object.
     */
    @Override
    public void didCacheInterstitial() {
        // The handler name is read when the event fires, so changing it later sends all further
        // events to the new object.
        if (callbackHandlerName != null) {
            UnityPlayer.UnitySendMessage(callbackHandlerName, "OnDidCacheInterstitial", "");
        }
    }

    @Override
    public void didClickInterstitial() {
        if (callbackHandlerName != null) {
            UnityPlayer.UnitySendMessage(callbackHandlerName, "OnDidClickInterstitial", "");
        }
    }

    @Override
    public void didCloseInterstitial() {
        if (callbackHandlerName != null) {
            UnityPlayer.UnitySendMessage(callbackHandlerName, "OnDidCloseInterstitial", "");
        }
    }

    @Override
    public void didFailToLoad(Exception error) {
        if (callbackHandlerName != null) {
            // Sends the exception's message text as the string argument, where the other callbacks
            // send an empty string.
            UnityPlayer.UnitySendMessage(callbackHandlerName, "OnDidFailToLoad", error.getMessage());
        }
    }

    @Override
    public void willAppear() {
        if (callbackHandlerName != null) {
            UnityPlayer.UnitySendMessage(callbackHandlerName, "OnWillAppear", "");
        }
    }

    /**
     * The method names sent to Unity are fixed literals, so renaming a handler method on the Unity
     * side means changing these strings too.
     */
    @Override
    public void willDisappear() {
        if (callbackHandlerName != null) {
            UnityPlayer.UnitySendMessage(callbackHandlerName, "OnWillDisappear", "");
        }
    }
}
