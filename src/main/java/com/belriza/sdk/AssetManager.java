package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AssetManager {

    /**
     * Expiry time for assets in the cache
     */
	private static final int ASSET_CACHE_PERIOD = 24 * 60 * 60 * 1000;

	public static interface FetchListener {
		public void onFetchComplete(boolean success, FetchItem f);
	}
	
	/**
	 * One asset request. The listener and reference are held weakly, so a pending download does
	 * not keep them alive, and a collected listener gets no callback.
	 */
	public static class FetchItem {
		private String key;
		private String url;
		private File path;
		private WeakReference<FetchListener> listener;
		private WeakReference<Object> reference;
		private boolean success;
    	
    	public String getKey() {
			return key;
		}
    	
    	public FetchListener getListener() {
    		// Returns null when no listener was given or it has been collected.
    		return listener == null ? null : listener.get();
		}
    	public File getPath() {
			return path;
		}
    	public Object getReference() {
			return reference == null ? null : reference.get();
		}
    	public String getUrl() {
			return url;
		}
    	public boolean isSuccess() {
    		return success;
    	}
	}
	
    
    /**
     * Common File Location for all assets and namespace within the cache directory.
     */
    private File mCachePath;
    
    private static final String TAG = AssetManager.class.getSimpleName();

	private class FetchTask extends AsyncTask<FetchItem, Void, FetchItem> {
		
		@Override
		protected FetchItem doInBackground(FetchItem... params) {
			FetchItem f = null;
			
			if(params.length > 0) {
				f = params[0];
				
				// Use the cached copy if it is still fresh
				File cachedFile = getCachedFile(f.getKey());
				// A copy changed within ASSET_CACHE_PERIOD (86,400,000 ms, one day) is reused
				// without a request, and reported with its file.
				if(cachedFile != null && (System.currentTimeMillis() - cachedFile.lastModified() < ASSET_CACHE_PERIOD)) {
					f.path = cachedFile;
					f.success = true;
				} else {
					Log.v(TAG, "Fetching item: " + f.getKey());
					
					HttpClient client = VoxelSDK.getApiClient().getHttpClient();
					
					// Fetch the image from the server
					HttpGet get = new HttpGet();
		            get.setURI(URI.create(f.getUrl()));
		            
		            // success stays false unless the whole body is written below.
		            f.success = false;
		            
		            HttpResponse resp = null;
		            try {
						resp = client.execute(get);
					} catch (ClientProtocolException e) {
					} catch (IOException e) {
					}
		            
		            // Only status 200 counts. Any other code, or a failed request, leaves the item
		            // unsuccessful.
		            if(resp == null || resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		            } else {
		                HttpEntity entity = resp.getEntity();
		                if(null != entity) {
		                	FileOutputStream fOut = null;
		                	try {
		                		// Write the asset to local cache
			                	f.path = resolveAssetFile(f.key);
			                	if(f.path == null) {
			                		throw new IOException("Invalid asset key: " + f.key);
			                	}
			                	if(!f.path.exists()) {
			                		f.path.createNewFile();
			                	}
			                	
			                	InputStream instream = entity.getContent();
			                	// The file is opened with append set to false, so an existing copy
			                	// is overwritten.
			                	fOut = new FileOutputStream(f.path, false);
			                	byte[] buffer = new byte[2048];
			                	int read;
			                	
			                	while((read = instream.read(buffer)) >= 0) {
				                    fOut.write(buffer, 0, read);
			                	}
			                	
			                	instream.close();
			                	fOut.close();
			                	
			                	// Stamping the time here makes the freshness window start at this
			                	// download.
			                	f.path.setLastModified(System.currentTimeMillis());
			                	
			                	f.success = true;
			                	
			                	Log.v(TAG, "Successfully fetched " + f.getKey());
			                	
		                	} catch(IOException e) {
		                		Log.w(TAG, "Could not fetch " + f.getKey(), e);
		                		try {
		                			if(fOut != null) {
		                				fOut.close();
		                			}
		                		} catch(IOException closeError) {
		                		}
		                		// A partial file would be served as a fresh cached copy
		                		if(f.path != null) {
		                			f.path.delete();
		                		}
		                	} catch(IllegalStateException e) {
		                	}
		                }
					}
		            
		            // An answer left unread or broken off keeps its pooled connection, and later
		            // downloads from that host would wait for it forever
		            if(resp != null && resp.getEntity() != null) {
		            	try {
		            		resp.getEntity().consumeContent();
		            	} catch(IOException e) {
		            	}
		            }
				}
			}
		
			
			return f;
		}
		
		@Override
		protected void onPostExecute(FetchItem result) {
			FetchListener listener;
			// The listener is called on the main thread for failures as well as successes.
			if(null != (listener = result.getListener())) {
				listener.onFetchComplete(result.isSuccess(), result);
			}
		}
		
	}
    
    /**
     * Constructor
     * @param assetPath Target path for asset files
     * @throws FileNotFoundException 
     */
    public AssetManager(File assetPath) throws FileNotFoundException {
        // Creates the directory if needed, and fails if it cannot be created or written.
        mCachePath = assetPath;
        
        if(!mCachePath.exists()) {
        	if(!mCachePath.mkdirs()) {
        		throw new FileNotFoundException("Could not create cache path: " + assetPath);
        	}
        }
        
        if(!mCachePath.canWrite()) {
        	throw new FileNotFoundException("Cache path: " + assetPath + " is not writable");
        }
    }
    
    /**
     * Delete a given asset from the cache
     * @param key Asset Key
     */
    public void cleanup(String key) {
    	File p = getCachedFile(key);
    	if(p != null && p.exists()) {
    		p.delete();
    	}
    }
    
    /**
     * Fetches the item with the given key from the given url.  The download is skipped if a fresh cached copy exists
     * @param key Asset Key
     * @param url Remote location of the asset
     */
    public void fetchItem(String key, String url) {
    	fetchItem(key, url, null, null);
    }
    
    /**
     * Fetches the item with the given key from the given url.  The download is skipped if a fresh cached copy exists
     * @param key Asset Key
     * @param url Remote location of the asset
     * @param reference Reference to attach to callback data
     * @param listener Listener to notify
     */
    public void fetchItem(String key, String url, Object reference, FetchListener listener) {
    	FetchItem f = new FetchItem();
    	f.key = key;
    	f.url = url;
    	if(null != listener) {
    		f.listener = new WeakReference<FetchListener>(listener);
    	}
    	
    	if(null != reference) {
    		f.reference = new WeakReference<Object>(reference);
    	}
    	
		new FetchTask().execute(f);
    }
    
    /**
     * Fetch the cache of all assets packaged with the SDK
     * from their remote locations
     */
    public void fetchStaticAssets() {
    	for(StaticAsset a : StaticAsset.values()) {
    		this.fetchItem(a.getAssetKey(), a.getRemoteURL());
    	}
    }
    
    /**
     * Get @java.io.File asset handle for a given asset key
     * @param key Asset Key
     * @return A java.io.File handle to the key, null if resource is not cached locally
     */
    public File getCachedFile(String key) {
    	File p = resolveAssetFile(key);
		// A missing or unreadable file is reported as not cached.
		return (p != null && p.canRead()) ? p : null;
    }
    
    /**
     * Resolve the file for a given asset key within the cache directory
     * @param key Asset Key
     * @return File for the key, or null if it does not lie within the cache directory
     */
    private File resolveAssetFile(String key) {
    	if(key == null || key.length() == 0) {
    		return null;
    	}
    	File p = new File(mCachePath, key);
    	try {
    		String base = mCachePath.getCanonicalPath();
    		// The trailing separator stops a sibling directory from matching. For example, base
    		// /data/cache and key ../cache2/x give /data/cache2/x, which starts with /data/cache
    		// but not /data/cache/.
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		String target = p.getCanonicalPath();
    		// Canonical paths resolve ".." segments, so only keys that stay inside the cache
    		// directory are accepted.
    		return target.startsWith(prefix) ? p : null;
    	} catch(IOException e) {
    		return null;
    	}
    }
   
}
