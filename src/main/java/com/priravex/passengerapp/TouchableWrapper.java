/*
 * Wraps child views in a frame and watches the touches passing through it, telling MainActivity
 * when a press lasted longer than 400 ms. The constructor requires its context to be a
 * MainActivity and keeps it as the callback. dispatchTouchEvent times each press from down to up,
 * then passes every event on unchanged.
 */
package com.priravex.passengerapp;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {
  public TouchableWrapper(Context context) {
        super(context);
        
        try {
            // A context that is not a MainActivity makes construction fail with a
            // ClassCastException naming the context.
            updateMapAfterUserInterection = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement UpdateMapAfterUserInterection");
        }
        
        
  }

  public interface UpdateMapAfterUserInterection {
  	void onUpdateMapAfterUserInterection();
  }
  
  private UpdateMapAfterUserInterection updateMapAfterUserInterection;
  
  private static final long SCROLL_TIME = 400; // milliseconds

  private long lastTouched = 0;


  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
      switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
              lastTouched = SystemClock.uptimeMillis();
              break;
          case MotionEvent.ACTION_UP:
              final long now = SystemClock.uptimeMillis();
              // Example: down at 1000 ms and up at 1500 ms gives 500, which is over 400, so the
              // callback runs; up at 1300 ms gives 300 and nothing happens.
              if (now - lastTouched > SCROLL_TIME) {
                  updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
              }
              break;
      }
      // Every event still reaches the children, whether or not the callback ran.
      return super.dispatchTouchEvent(event);
  }
  
}
