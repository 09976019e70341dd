package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belriza.api.model.TestMachinesResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class ConnectionMonitor {

    /**
     * Entries sort by ascending latency, and ties sort by datacenter id so the order is
     * deterministic.
     */
    static class LatencyEntry implements Comparable<LatencyEntry> {
        String datacenter;
        int latency;

        @Override
        public int compareTo(LatencyEntry r) {
        	return (latency == r.latency ? datacenter.compareTo(r.datacenter) : (latency < r.latency ? -1 : 1));
        }
    }
	
	static {
		// The native methods below need this library. If it cannot be loaded, initialising the
		// class fails.
		System.loadLibrary("vxlnative");
	}
	
	/**
	 * Maximum average latency for preferred datacenters
	 */
	private static final int MAX_ALLOWED_LATENCY = 200;
	
	/**
	 * Minimum time in milliseconds to spend testing latency
	 */
	private static final int MIN_TEST_TIME = 250;
	
	/**
	 * Cache time for the list of reflector machines
	 */
	private static final int TEST_MACHINES_CACHE_TIME = 600000;

	private static final String TAG = ConnectionMonitor.class.getSimpleName();
	
    private int minimumLatency;
    private int numTestsCompleted;
    private int numTestsTotal;
    private long startTime;
    private List<TestMachinesResponse.TestMachine> testMachines;
    
	/**
	 * Setting this to 0 forces the machine list to be refetched on the next check.
	 */
	private long testMachinesFetchTime;
	
	/**
	 * Broadcast receiver for network connectivity changes
	 */
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
								
				ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					
					Log.i(TAG, "Network changed, connectable");
					// If the connection is changed to a different interface, wait a 
					// moment for routes to update before checking connectivity.
					// 100ms should be plenty
					handler.removeCallbacks(checkConnectivityRunnable);
					handler.postDelayed(checkConnectivityRunnable, 100);
					
					checkConnectivity();			
				}
				else {

		            Log.i(TAG, "Network disconnected");
		            // Stays false until a later check finds a datacenter within the latency limit.
		            isConnectable = false;
        		}
				
			}					
		}
	};

	
	/**
	 * {@link Runnable} to pass to a message handler
	 */
	private Runnable checkConnectivityRunnable = new Runnable() { public void run() {
		checkConnectivity(); }
	};

	
	/**
	 * {@link String} DC IDs in ascending order of average latency
	 */
	private List<String> bestDatacenters = new ArrayList<String>();
	
	private boolean isChecking = false;
	private boolean isConnectable = false;
	
	/**
	 * Handles to active native latency tests
	 */
	private List<Integer> latencyTesters = new ArrayList<Integer>();
	
	/**
	 * Runnables posted here run on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	private boolean firstOnline = true;

	/**
	 * The context the network change receiver is registered with, while monitoring.
	 */
	private Context monitoredContext;

	/**
	 * Each returned handle must later be passed to native_cm_latency_destroy.
	 */
	private native int native_cm_latency_test(String dataCenterID, String hostname, int port);
	private native void native_cm_latency_destroy(int requestHandle);
	
	private void startLatencyTest() {
		// The isChecking guard prevents a second round from starting while one is running.
		if(!isChecking && null != testMachines) {
			isChecking = true;
			startTime = System.currentTimeMillis();
			numTestsCompleted = 0;
			numTestsTotal = testMachines.size();

			// Start native latency tests using the NDK
			synchronized(latencyTesters) {
				// Handles of an earlier round whose cleanup has not run yet
				for(int h : latencyTesters) {
					native_cm_latency_destroy(h);
				}
				latencyTesters.clear();
				for(TestMachinesResponse.TestMachine tm : testMachines) {
					int handle = native_cm_latency_test(tm.getDatacenter(), tm.getHost(), tm.getPort());
					latencyTesters.add(handle);
				}
			}
		}
	}
		
	/**
	 * Invokes a background task to check for network connectivity and load best datacenters
	 */
	protected void checkConnectivity() {
		new CheckConnectivityTask().execute();
	}

	/**
	 * Retrieve the list of best preferred datacenters, which is not 
	 * guaranteed to be current or up-to-date or representative of the 
	 * current state of the network or device. However, the list will
	 * be non-null if at one point the client was/is connected to the
	 * internet.  
	 * @return List of preferred datacenters
	 */
	public List<String> getBestDatacenters() {
		// Returns the live list, which is cleared and refilled after every finished round.
		return bestDatacenters;
	}

	public int getMinimumLatency() {
		return minimumLatency;
	}
	
	/**
	 * Indicate whether or not a connectivity check/refresh has succeeded since the
	 * latest network route change
	 * @return True if at least one datacenter is within the allowed latency
	 */
	public boolean isConnectable() {
		return isConnectable;
	}
	
	/**
	 * Results are matched to machines by host. A result for an unknown host is ignored and not
	 * counted.
	 */
	public void onLatencyTestComplete(String dataCenterID, String host, int latency) {		
		if(isChecking) {
			TestMachinesResponse.TestMachine tm = null;
			for(TestMachinesResponse.TestMachine m : testMachines) {
				if(m.getHost().equals(host)) {
					tm = m;
					break;
				}
			}
			
			if(tm == null) {
				Log.e(TAG, "Could not find machine for host: " + host + ", dc: " + dataCenterID);
				return;
			} else {
				numTestsCompleted++;
				tm.setLatency(latency);					
			}
			
			// In the unlikely scenario that we get a significantly large number of pings returning
			// errors, some sort of additional connectivity-check handling here should be used to prevent 
			// reported 'connected' state if nothing has been received
			if(numTestsCompleted < (numTestsTotal/2) || (System.currentTimeMillis() - startTime < MIN_TEST_TIME && numTestsCompleted < numTestsTotal)) {
				// Continue
			} else {
				// Stop TCP latency test loop
				Set<String> dcIds = new HashSet<String>();
				// The round ends once at least half the tests have reported and either all have or
				// MIN_TEST_TIME has passed. With 6 machines, 3 results after 300 ms end it, but 3
				// after 100 ms do not.
				int minimumLatency = Integer.MAX_VALUE;
				
				// Results arriving after this point are ignored.
				isChecking = false;
				
				for(TestMachinesResponse.TestMachine m : testMachines) {
					dcIds.add(m.getDatacenter());
				}
				
				List<String> dcIdsList = new ArrayList<String>(dcIds);
				int latencyCumulative[] = new int[dcIdsList.size()];
				int countCumulative[] = new int[dcIdsList.size()];
				
				for(TestMachinesResponse.TestMachine m : testMachines) {
					// Accumulate latency per datacenter, skipping machines without a result
					if(m.getLatency() != 0) {							
						// The index is always found because dcIdsList was built from these same
						// machines.
						int index = dcIdsList.indexOf(m.getDatacenter());
						latencyCumulative[index] += m.getLatency();
						countCumulative[index] += 1;
						if(m.getLatency() < minimumLatency) {
							minimumLatency = m.getLatency();
						}

					}
				}
				
				List<LatencyEntry> top = new ArrayList<LatencyEntry>();
				for(int i=0; i < dcIdsList.size(); i++) {
					// A latency of 0 is treated as no result.
					if(countCumulative[i] != 0 && latencyCumulative[i] != 0) {
						// Integer division truncates, so 150 and 151 average to 150.
						int avgLatency = latencyCumulative[i] / countCumulative[i];
						// The limit is inclusive, so an average of exactly 200 is accepted.
						if(avgLatency <= MAX_ALLOWED_LATENCY) {
							LatencyEntry e = new LatencyEntry();
							e.datacenter = dcIdsList.get(i);
							e.latency = avgLatency;
							top.add(e);
						}
					}
				}
			
				Collections.sort(top);
				
				bestDatacenters.clear();
				for(LatencyEntry e : top) {
					bestDatacenters.add(e.datacenter);
				}
				
				// This stays Integer.MAX_VALUE when no machine reported a non-zero latency.
				this.minimumLatency = minimumLatency;
				
				Log.v(TAG, "preferred datacenters: " + bestDatacenters);
				isConnectable = !bestDatacenters.isEmpty();
				if(!isConnectable) {
					// Expire DC list if we're not sufficiently connected
					testMachinesFetchTime = 0;
				}
				
				// Only the first finished round starts an ad prefetch, whether or not it found a
				// usable datacenter.
				if(firstOnline) {
					VoxelSDK.getAdManager().fetch();
				}
				
				firstOnline = false;

				// Free latency tests
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Handles are destroyed on the main thread under the same lock used to
						// create them.
						synchronized(latencyTesters) {
							for(int h : latencyTesters) {
								native_cm_latency_destroy(h);
							}
							latencyTesters.clear();	
						}
					}
				});
			}
		}
	}
	
	/**
	 * Call when the {@link Application} is being added to the
	 * visual interface and the data from this monitor is needed
	 */
	public void startMonitoring(Context context) {
		monitoredContext = context;
		context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		checkConnectivity();
	}
	
	
	/**
	 * Call when {@link Application} is being removed from the visual 
	 * interface and this monitor's services are no longer needed.
	 */
	public void stopMonitoring() {		
		if(monitoredContext != null) {
			monitoredContext.unregisterReceiver(networkChangeReceiver);
			monitoredContext = null;
		}
	}

    /**
     * Task to asynchronously check connectivity to the various reflectors
     *
     */
    private class CheckConnectivityTask extends AsyncTask<Void, Void, Void> {
		
    	@Override
		protected Void doInBackground(Void... params) {
    		// The machine list is refetched when it is missing or older than
    		// TEST_MACHINES_CACHE_TIME (600,000 ms, ten minutes).
    		if(null == testMachines || (System.currentTimeMillis() - testMachinesFetchTime) > TEST_MACHINES_CACHE_TIME) {
				TestMachinesResponse res;
				try {
					res = VoxelSDK.getApiClient().getTestMachines();
				} catch (IOException e) {
					// On a network error, isConnectable and isChecking are left unchanged.
					return null;
				}

				// return list
				List<TestMachinesResponse.TestMachine> list = res.getTestMachines();

				// Set before the empty check, so an empty list is not requested again until the
				// cache time passes.
				testMachinesFetchTime = System.currentTimeMillis();

				if(list == null || list.size() == 0) {
					isConnectable = false;
					isChecking = false;
					return null;
				} else {
					ConnectionMonitor.this.testMachines = list;	
				}
    		}
			
			// Start testing
			if(testMachines != null) {
				startLatencyTest();
			}

			return null;
		}
	}
}
