// A plain stand-in for a swipe-menu list library that no registry serves. It keeps the calls the
// app makes, with a long press instead of a swipe.
package lib.views.swipe;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows offer a menu and can be reordered. A long press on a row starts a drag when a
 * drag listener is set; the drag follows the finger from row to row and drops on release. A row
 * released where it was pressed, or long pressed with no drag listener, offers the menu's item
 * titles in a dialog. A plain tap stays with the ordinary item click listener.
 */
public class MenuListView extends ListView {
    public interface OnMenuItemClickListener {
        int onMenuItemClick(View view, int position, int itemIndex, int buttonIndex);
    }

    public interface OnDragDropListener {
        void onDragStart(int position);

        void onDragMove(int from, int to);

        void onDrop(int position);
    }

    private RowMenu menu;
    private OnMenuItemClickListener menuItemClickListener;
    private OnDragDropListener dragDropListener;
    private View pressedView;
    private int pressedPosition = INVALID_POSITION;
    private boolean moved;
    // The row the dragged entry is at now; INVALID_POSITION when no drag is going on.
    private int dragPosition = INVALID_POSITION;

    public MenuListView(Context context) {
        super(context);
        setOnItemLongClickListener((parent, view, position, id) -> {
            if (dragDropListener == null) {
                showMenu(view, position);
            } else {
                pressedView = view;
                pressedPosition = position;
                dragPosition = position;
                moved = false;
                dragDropListener.onDragStart(position);
            }
            return true;
        });
    }

    public void setMenu(RowMenu menu) {
        this.menu = menu;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnDragDropListener(OnDragDropListener listener) {
        this.dragDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While dragging, every event comes here rather than to a row.
        return dragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            int row = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (row != INVALID_POSITION && row != dragPosition) {
                dragDropListener.onDragMove(dragPosition, row);
                dragPosition = row;
                moved = true;
                notifyChanged();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int position = dragPosition;
            dragPosition = INVALID_POSITION;
            if (moved) {
                dragDropListener.onDrop(position);
                notifyChanged();
            } else if (action == MotionEvent.ACTION_UP) {
                showMenu(pressedView, pressedPosition);
            }
            // Lets the list clear its pressed state; after a long press it performs no click.
            super.onTouchEvent(ev);
            return true;
        }
        return true;
    }

    private void notifyChanged() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Lists the menu's item titles; picking item i calls the listener with itemIndex i and
     * buttonIndex 0.
     */
    private void showMenu(View view, int position) {
        if (menu == null || menu.getItems().isEmpty()) {
            return;
        }
        String[] titles = new String[menu.getItems().size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = menu.getItems().get(i).getTitle();
        }
        new AlertDialog.Builder(getContext())
                .setItems(titles, (dialog, which) -> {
                    if (menuItemClickListener != null) {
                        menuItemClickListener.onMenuItemClick(view, position, which, 0);
                    }
                })
                .show();
    }
}
