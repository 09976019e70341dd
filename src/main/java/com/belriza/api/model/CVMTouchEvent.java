package com.belriza.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The touches of one event, one per pointer that is down.
 */
public class CVMTouchEvent {

    private List<CVMTouch> touches = new ArrayList<CVMTouch>();

    public void addTouch(CVMTouch touch) {
        touches.add(touch);
    }

    public CVMTouch[] getTouches() {
        return touches.toArray(new CVMTouch[touches.size()]);
    }
}
