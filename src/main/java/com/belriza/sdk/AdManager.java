package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages Ad fetch and retrieval
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AdManager implements AssetManager.FetchListener {
    
    /**
     * Interface to report the result of ad fetches requested 
     * explicitly by campaign id
     */
    protected static interface AdFetchListener {
        public void onAdFetched(CampaignInfo c);
    }
    
    /**
     * Number of ads to keep fetched ahead of display.
     */
    private static final int NUM_TO_FETCH = 2;
    
    /**
     * List of campaigns which have all of their assets cached
     */
    private List<CampaignInfo> campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());

    /**
     * Maps a campaign id to the listeners waiting for it to be cached. addCampaign notifies them
     * and removes the entry.
     */
    private Map<Long, Set<AdFetchListener>> listeners = Collections.synchronizedMap(new HashMap<Long, Set<AdFetchListener>>());

    /**
     * Campaigns whose assets are downloading, one entry per download. AssetManager holds its
     * callback references weakly, so this keeps each campaign until its last download reports.
     */
    private List<CampaignInfo> downloading = Collections.synchronizedList(new ArrayList<CampaignInfo>());
    
    private static final String TAG = AdManager.class.getSimpleName();
    
    /**
     * Add a campaign to the list of fetched ads
     * @param c CampaignInfo to add
     */
    protected void addCampaign(CampaignInfo c) {
        if(null != c) {
			campaigns.add(c);
			
			// If anybody was waiting for this campaign, notify them
			Set<AdFetchListener> listeners = this.listeners.get(c.getCampaignId());
			if(null != listeners) {
				for(AdFetchListener listener : listeners) {
					listener.onAdFetched(c);
				}
				
				// Each registered listener is told about a campaign once and then dropped. A later
				// fetch(cid, l) for the same id must register again.
				this.listeners.remove(c.getCampaignId());
			}
        }
    }
    
    /**
     * Reports the display, releases the cached files of each creative, then tops the queue back
     * up.
     */
    protected void displayedAd(CampaignInfo info) {
    	if(null != info) {
    		VoxelSDK.reportEvent("show_interstitial", info);
    		
    		for(CampaignInfo.Creative creative : info.getCreatives()) {
    			VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
    		}

    		fetch();
    	}
    }
    
    public void fetch() {
        // Only campaigns whose assets are all cached count here, not fetches still in flight. For
        // example, with one cached campaign this requests 1 more, and with 2 or more it requests
        // none.
        int num = NUM_TO_FETCH - campaigns.size();
        if(num > 0) {
        	// doInBackground looks only at how many arguments it gets. A single value means a
        	// general request, and the count itself is not sent.
        	new FetchAdTask().execute(Long.valueOf(num));
        }
    }
    
    /**
     * Fetch an ad for the given campaign id and register a listener to be notified upon
     * completion.
     * @param cid Campaign ID
     * @param l Callback listener to notify
     */
    public void fetch(long cid, AdFetchListener l) {
    	// If the campaign is already cached, return it to the callback immediately
    	CampaignInfo camp = getCampaignById(cid, false);
    	if(null != camp) {
    		if(null != l) {
    			l.onAdFetched(camp);
    		}
    	} else {
    		// Add listener to the list of pending listeners for this campaign, create new set if necessary
    		Set<AdFetchListener> listeners = this.listeners.get(cid);
    		// The pending set is created even when l is null, so an entry can exist with no
    		// listeners in it.
    		if(null == listeners) {
    			listeners = Collections.synchronizedSet(new HashSet<AdFetchListener>());
    			this.listeners.put(cid, listeners);
    		}
    		
    		if(null != l) {
    			listeners.add(l);
    		}
    		
    		// Kick off the fetch task for this campaign
    		new FetchAdTask().execute(new Long(1), cid);
    	}
    }
    
    /**
     * Attempts to retrieve a pending campaign by id
     * @param cid Campaign ID
     * @param remove Remove the campaign from the list of fetched campaigns
     * @return The CampaignInfo if the campaign has been cached, null otherwise
     */
    public CampaignInfo getCampaignById(long cid, boolean remove) {
    	CampaignInfo info = null;
    	// Iterating a synchronizedList requires holding its lock. The removal below uses the
    	// list's own synchronized remove instead.
    	synchronized(campaigns) {
    		for(CampaignInfo i : campaigns) {
    			if(i.getCampaignId() == cid) {
    				info = i;
    				break;
    			}
    		}
    	}
    	
    	if(info != null && remove) {
    		campaigns.remove(info);
    	}
    	
    	return info;
    }
    
    /**
     * Get the next available ad, or trigger a fetch and return null if none is available
     * @return The next fetched campaign, or null if none is available
     */
    public CampaignInfo getNextAd() {
        CampaignInfo info = null;
        // When nothing is cached the caller gets null this time, and a fetch is started for later
        // calls.
        if(!this.hasAd()) {
            this.fetch();
        } else {
            // Campaigns are handed out oldest first.
            info = campaigns.remove(0);
        }
        
        return info;
    }
    
    /**
     * Indicate whether or not any ads that have been fetched
     * @return True if there are ad(s) ready to be displayed
     */
    public boolean hasAd() {
        return campaigns.size() > 0;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchComplete(boolean success, AssetManager.FetchItem f) {
    	// This runs once per asset download, so a campaign with several assets passes through here
    	// several times.
    	boolean shouldAdd = false;
    	
    	// AssetManager holds the reference weakly; the downloading list kept it until now.
    	CampaignInfo c = (CampaignInfo) f.getReference();
    	downloading.remove(c);
    	if(c != null) {
    		if(f.isSuccess()) {
    			shouldAdd = true;
    			// While an override id is set, only that campaign is kept and every other one is
    			// dropped.
    			if(VoxelSDK.overrideCampaignId != null && c.getCampaignId() != VoxelSDK.overrideCampaignId) {
    				Log.d(TAG, "Skipping unrequested campaign " + c.getCampaignId());
    				shouldAdd = false;
    			} else {
    				// A STATIC campaign with no creatives is never added.
    				if(c.getPrerollType() == CampaignInfo.PrerollType.STATIC && c.getCreatives().isEmpty()) {
    					shouldAdd = false;
    				}

    				if(c.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
    					// Downloads may finish in any order. Every creative is checked, and the
    					// campaign is added only on the callback that caches its last creative, so
    					// the icon's callback never adds it a second time.
    					boolean cachesCreative = false;
    					for(CampaignInfo.Creative creative : c.getCreatives()) {
    						if(creative.getAssetKey().equals(f.getKey()) && !creative.isCached()) {
    							creative.setCached(true);
    							cachesCreative = true;
    						}

    						if(!creative.isCached()) {
    							shouldAdd = false;
    						}
    					}
    					shouldAdd = shouldAdd && cachesCreative;
    				}
    			}

    			if(shouldAdd) {
    				Log.i(TAG, "All creatives fetched for campaign " + c.getCampaignId());
    				addCampaign(c);
    			}
    		}	
    	}
    }
    
    /**
     * Task to perform asynchronous ad download from the server and retrieval of
     * static creative assets.
     *
     */
    private class FetchAdTask extends AsyncTask<Long, Void, CampaignInfo> {
    	
        @Override
        protected CampaignInfo doInBackground(Long... params) {
            CampaignInfo info = null;
            
            try {
                Log.d(TAG, "Fetching voxel ads");
                
                Map<String, Object> reqParams = new HashMap<String, Object>();
                // Two arguments mean a fetch for one campaign, and the second one is sent as
                // campaign_id.
                if(params.length == 2) {
                	reqParams.put("campaign_id", params[1]);
                }
                
                info = VoxelSDK.getApiClient().requestAd(reqParams);
                if(info == null) {
                    return null;
                }
            } catch(IOException e) {
                Log.w(TAG, "Could not fetch voxel ad", e);
                return null;
            }

            // preload stays true only when no download was started. In that case the campaign is
            // returned now and added on the main thread.
            boolean preload = true;

            AssetManager am = VoxelSDK.getAssetManager();
            
            // Application icon first, so that it is normally cached before the campaign is queued
            AppInfo app = info.getAppInfo();
            if(app != null) {
	            AppIcon icon = app.getIcon();
	            if(icon != null && icon.getURL() != null) {
	            	preload = false;
	            	downloading.add(info);
	            	am.fetchItem(icon.getAssetKey(), icon.getURL(), info, AdManager.this);
	            }
            }
            
            // Request creative resources
            if(info.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
	            for(CampaignInfo.Creative creative : info.getCreatives()) {
	            	// Creatives without an image URL are marked as not cached
	            	if(null != creative.getImageURL() && creative.getImageURL().length() != 0) {
	            		preload = false;
	            		// The campaign is passed as the callback reference; downloading keeps it.
	            		downloading.add(info);
	            		am.fetchItem(creative.getAssetKey(), creative.getImageURL(), info, AdManager.this);
	            	} else {
	            		// A creative without an image URL stays uncached. That keeps its STATIC
	            		// campaign from ever passing the check in onFetchComplete.
	            		creative.setCached(false);
	            	}
	            }
            }
            
            // With downloads pending, onFetchComplete adds the campaign instead of onPostExecute.
            if(!preload) {
            	// The campaign is added once its assets have been fetched
            	info = null;
            }
            
            // If there are no assets to fetch, return the info now
            return info;
        }
        
        @Override
        protected void onPostExecute(CampaignInfo result) {
            // The result is null on an I/O error, when no ad is returned, or when assets are still
            // downloading.
            if(null != result) {
            	addCampaign(result);
            }
        }
    }

}
