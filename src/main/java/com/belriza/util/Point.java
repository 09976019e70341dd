package com.belriza.util;

/**
 * A touch position; PlayerEngine normalizes it to 0..1 of the content size.
 */
public class Point {
    public float x;
    public float y;
}
