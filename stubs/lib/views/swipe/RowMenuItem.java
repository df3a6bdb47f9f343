// A plain stand-in for a swipe-menu list library that no registry serves. It keeps the calls the
// app makes; see MenuListView for how the menu is offered.
package lib.views.swipe;

/**
 * One button of a row menu: its width, background color and title.
 */
public class RowMenuItem {
    private final int width;
    private final int color;
    private final String title;

    private RowMenuItem(int width, int color, String title) {
        this.width = width;
        this.color = color;
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    /**
     * Collects the item's settings; build() makes the item.
     */
    public static class Builder {
        private int width;
        private int color;
        private String title;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public RowMenuItem build() {
            return new RowMenuItem(width, color, title);
        }
    }
}
