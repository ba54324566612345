package com.volcengine.cloudgame.picture;

/**
 * Receives the player's gallery events.
 */
public interface IGalleryInfo {

    /** The event data of the player's gallery event (Constants.EVENT_TYPE_GALLERY). */
    void onGalleryEvent(String eventData);
}
