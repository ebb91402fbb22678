/*
 * Builds one MotionEvent with a pointer for each coordinate pair and hands it straight to the
 * view's `dispatchTouchEvent`, without going through a window. The caller chooses the action,
 * including any pointer index shifted into it.
 */
package com.km.repeater;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sends a view one touch event with a finger at each (x, y) pair given.
 */
public class TouchEvents {

    public static void touch(View view, int action, float... xy) {
        // Integer division drops a trailing odd value; for example, five numbers give two
        // pointers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so a pointer index shifted into the action names
            // the same finger.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Each call stamps its own down time, so a gesture spread over several calls does not
        // share one. The zeros and ones fill meta state, buttons, precision, device, edge flags,
        // source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
