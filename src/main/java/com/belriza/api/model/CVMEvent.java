package com.belriza.api.model;

/**
 * An input event sent to the virtual machine. Type 0 is a touch event. The native player reads
 * the getters.
 */
public class CVMEvent {

    private int sequence;
    private long timestamp;
    private CVMTouchEvent touchEvent;
    private int type;

    public int getSequence() {
        return sequence;
    }

    public CVMTouchEvent getTouchEvent() {
        return touchEvent;
    }

    public int getType() {
        return type;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTouchEvent(CVMTouchEvent touchEvent) {
        this.touchEvent = touchEvent;
    }

    public void setType(int type) {
        this.type = type;
    }
}
