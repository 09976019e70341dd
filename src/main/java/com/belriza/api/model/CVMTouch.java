/*
 * Holds one pointer's state in private fields set through setters; getters expose only the index,
 * type and coordinates.
 */
package com.belriza.api.model;

/**
 * One pointer: its id, type (0 down, 1 move, 2 up) and position normalized to 0..1.
 */
public class CVMTouch {

    private int index;
    private float pressure;
    private float radius;
    private int type;
    /**
     * x and y are stored exactly as given; nothing here clamps them to 0..1.
     */
    private float x;
    private float y;

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
