/*
 * Lets a host hide or show its floating button when asked.
 */
package com.talrotor.parentsteachersassociation;

public interface FloatingButtonInterface {
    void hideFloating();
    void showFloating();
}
