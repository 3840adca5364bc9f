package com.normetia.hc.view;

/**
 * A content view of ExpandTabView that is told when it is shown and when its region changes.
 */
public interface Refreshable {

    /**
     * Empty by default, so a view that needs nothing when shown only has to implement
     * onRegionChange.
     */
    default void refresh() {
    }

    void onRegionChange();
}
