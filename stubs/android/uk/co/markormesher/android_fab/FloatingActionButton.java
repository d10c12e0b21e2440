// Stand-in for android_fab's speed-dial FloatingActionButton; not the real library.
// A plain icon button; when opened, one clickable row (label and icon) per adapter item
// appears above it.
package uk.co.markormesher.android_fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatingActionButton extends FrameLayout {

    public interface OnSpeedDialOpenListener {
        void onOpen(FloatingActionButton v);
    }

    public interface OnSpeedDialCloseListener {
        void onClose(FloatingActionButton v);
    }

    private LinearLayout menu;
    private ImageButton button;
    private SpeedDialMenuAdapter adapter;
    private OnSpeedDialOpenListener openListener;
    private OnSpeedDialCloseListener closeListener;
    private boolean open;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.END);
        menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setGravity(Gravity.END);
        menu.setVisibility(GONE);
        button = new ImageButton(context);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open) {
                    closeSpeedDialMenu();
                } else {
                    openSpeedDialMenu();
                }
            }
        });
        column.addView(menu);
        column.addView(button);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
    }

    @Override
    public boolean performClick() {
        return button.performClick();
    }

    public void setIcon(int drawableRes) {
        button.setImageResource(drawableRes);
    }

    public void setMenuAdapter(SpeedDialMenuAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnSpeedDialOpenListener(OnSpeedDialOpenListener listener) {
        openListener = listener;
    }

    public void setOnSpeedDialCloseListener(OnSpeedDialCloseListener listener) {
        closeListener = listener;
    }

    public void closeSpeedDialMenu() {
        if (!open) {
            return;
        }
        open = false;
        menu.removeAllViews();
        menu.setVisibility(GONE);
        button.setRotation(0f);
        if (closeListener != null) {
            closeListener.onClose(this);
        }
    }

    /**
     * Rows appear and the button turns at once here, while the android_fab library animates
     * opening and closing.
     */
    private void openSpeedDialMenu() {
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        open = true;
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            menu.addView(makeRow(i, pad));
        }
        menu.setVisibility(VISIBLE);
        button.setRotation(adapter.rotateFab() ? 45f : 0f);
        if (openListener != null) {
            openListener.onOpen(this);
        }
    }

    private TextView makeRow(final int position, int pad) {
        SpeedDialMenuAdapter.MenuItem item = adapter.getViews(getContext(), position);
        TextView row = new TextView(getContext());
        if (item.labelStringId != 0) {
            row.setText(item.labelStringId);
        }
        row.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.iconDrawableId, 0);
        row.setCompoundDrawablePadding(pad);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setTextColor(0xFFFFFFFF);
        row.setBackgroundColor(adapter.getBackgroundColour(position));
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.onMenuItemClick(position)) {
                    closeSpeedDialMenu();
                }
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = pad;
        row.setLayoutParams(lp);
        return row;
    }
}
