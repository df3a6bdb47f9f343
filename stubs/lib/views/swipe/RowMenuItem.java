// A plain stand-in for a swipe-menu list library that no registry serves. It keeps the calls the
// app makes; see MenuListView for how the menu is offered.
package lib.views.swipe;

/**
 * One item of a row menu, offered by its title; width and color have no use in this stand-in.
 */
public class RowMenuItem {
    private final String title;

    private RowMenuItem(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    /**
     * Collects the item's settings; build() makes the item.
     */
    public static class Builder {
        private String title;

        public Builder setWidth(int width) {
            return this;
        }

        public Builder setColor(int color) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public RowMenuItem build() {
            return new RowMenuItem(title);
        }
    }
}
