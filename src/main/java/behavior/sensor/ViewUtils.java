/*
 * Lists every descendant of a view group depth first, adding each child before its own
 * descendants. The group passed in is not itself included.
 */
package behavior.sensor;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewUtils {
    public static ArrayList<View> getAllChild(ViewGroup viewGroup) {
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            views.add(child);
            if (child instanceof ViewGroup) {
                views.addAll(getAllChild((ViewGroup) child));
            }
        }
        return views;
    }
}
