/*
 * Parses a response whose top-level keys are datacenter names, each mapped to an array of
 * host/port objects. The result is a flat list of TestMachine entries tagged with their
 * datacenter. Latency is not in the JSON; callers fill it in later through setLatency.
 */
package com.belriza.api.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestMachinesResponse {

    public static final String TAG = TestMachinesResponse.class.getSimpleName();

    public static class TestMachine {

        private String datacenter;

        private String host;

        private int latency;

        private int port;

        public String getDatacenter() {
            return datacenter;
        }

        public String getHost() {
            return host;
        }

        public int getLatency() {
            return latency;
        }

        public int getPort() {
            return port;
        }

        public void setLatency(int latency) {
            this.latency = latency;
        }

    }

    private ServerResponse response;

    private List<TestMachine> testMachines;

    public TestMachinesResponse(ServerResponse response) {
        this.response = response;
        // A synchronized list locks each single call, but callers iterating over it must
        // synchronize on the list themselves.
        testMachines = Collections.synchronizedList(new ArrayList<TestMachinesResponse.TestMachine>());

        try {
            // One try block covers the whole loop, so the first malformed entry stops parsing. For
            // example, a machine without "port" keeps only the machines added before it.
            for (String datacenter : getAllDatacenters()) {
                JSONArray machines = response.getData().getJSONArray(datacenter);
                for (int i = 0; i < machines.length(); i++) {
                    JSONObject machineData = machines.getJSONObject(i);
                    TestMachine machine = new TestMachine();
                    machine.datacenter = datacenter;
                    machine.host = machineData.getString("host");
                    machine.port = machineData.getInt("port");
                    testMachines.add(machine);
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "Error parsing machines", e);
        }
    }

    public List<String> getAllDatacenters() {
        // The key order, and so the datacenter order in the list, follows the wrapper's key
        // iterator.
        return response.getAllKeys();
    }

    public List<TestMachine> getTestMachines() {
        return testMachines;
    }

}
