package behavior.sensor;

import android.view.MotionEvent;

/**
 * One touch as TouchWindowCallback hands it on: the event, whether it moves, and its phase (1 move, 2 down, 3 up).
 */
public class TouchEvent {
    public final MotionEvent event;
    public final int moving;
    public final int phase;

    public TouchEvent(MotionEvent event, int moving, int phase) {
        this.event = event;
        this.moving = moving;
        this.phase = phase;
    }
}
