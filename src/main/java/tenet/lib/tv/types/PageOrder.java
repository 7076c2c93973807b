/*
 * Sort orders for paged lists, each with a server sort code. The four descending constants follow
 * the four ascending ones in the same order and share their codes.
 */
package tenet.lib.tv.types;

public enum PageOrder {
    NAME(1), YEAR(3), RATING(4), DATE_ADD(2),
    NAME_DESC(1), YEAR_DESC(3), RATING_DESC(4), DATE_ADD_DESC(2);

    private final int mOrder;

    PageOrder(int order) {
        mOrder = order;
    }

    public boolean isDesc() {
        return ordinal() >= NAME_DESC.ordinal();
    }

    public int getOrder() {
        return mOrder;
    }

    public PageOrder getReversed() {
        // Twins sit four ordinals apart, so YEAR (ordinal 1) maps to YEAR_DESC (ordinal 5) and
        // back.
        if (ordinal() >= NAME_DESC.ordinal()) {
            return values()[ordinal() - 4];
        } else {
            return values()[ordinal() + 4];
        }
    }
}
