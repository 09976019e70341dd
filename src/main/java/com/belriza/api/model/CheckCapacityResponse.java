/*
 * Reads per-asset capacity counts from a server response's data, returning 0 when an asset key is
 * absent.
 */
package com.belriza.api.model;

public class CheckCapacityResponse {

    private ServerResponse response;

    public CheckCapacityResponse(ServerResponse response) {
        this.response = response;
    }

    public int getCapacity(String asset) {
        return response.getData().getInt(asset, 0);
    }
}
