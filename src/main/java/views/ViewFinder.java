/*
 * Routes child-view lookups through one static method that delegates to View.findViewById.
 */
package views;

import android.view.View;

public class ViewFinder {
    /**
     * Returns the view with the given id under root (root itself included), or null.
     */
    public static View findChildView(View root, int id) {
        return root.findViewById(id);
    }
}
