// Stand-in for android_fab's SpeedDialMenuAdapter; not the real library.
package uk.co.markormesher.android_fab;

import android.content.Context;

public abstract class SpeedDialMenuAdapter {

    public static class MenuItem {
        public int iconDrawableId;
        public int labelStringId;
    }

    protected abstract int getCount();

    protected abstract MenuItem getViews(Context context, int position);

    protected int getBackgroundColour(int position) {
        return 0xFF607D8B;
    }

    protected boolean isEnabled() {
        return true;
    }

    /** Returns true to close the menu after the tap. */
    protected boolean onMenuItemClick(int position) {
        return true;
    }

    /** Returns true to turn the main button by 45 degrees while the menu is open. */
    protected boolean rotateFab() {
        return true;
    }
}
