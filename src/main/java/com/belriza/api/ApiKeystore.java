package com.belriza.api;

/**
 * The credentials AuthHelper signs requests with.
 */
public interface ApiKeystore {
    public String getSecretKey();
    public String getToken();
}
