// A plain stand-in for a swipe-menu list library that no registry serves. It keeps the calls the
// app makes; see MenuListView for how the menu is offered.
package lib.views.swipe;

import java.util.ArrayList;
import java.util.List;

/**
 * The items offered for every row of a MenuListView, in the order they were added. Their index is
 * the itemIndex given to the click listener.
 */
public class RowMenu {
    private final List<RowMenuItem> items = new ArrayList<>();

    /**
     * The two arguments are taken for the caller's sake; this stand-in has no use for them.
     */
    public RowMenu(boolean enabled, int type) {
    }

    public void addItem(RowMenuItem item) {
        items.add(item);
    }

    List<RowMenuItem> getItems() {
        return items;
    }
}
