/*
 * Shared string constants for the wear module: keys, one data item path and the message
 * identifiers. DataLayerListenerService matches the MessageId values by exact equality against the
 * path of incoming data layer messages, so a changed value must also match what the sending side
 * uses.
 */
package com.cylalia.fantasy;

public class Constants {

    public static final String DIR_MACOSX = "__MACOSX/";

    /**
     * The face that Settings.getCurrentWatchFace gives when none is stored; recent entries are
     * compared to it by name.
     */
    public static final String WATCHFACE_NAME_DEFAULT = ".default";

    public static final class Key {
        public static final String KEY_PREVIEW = "key_preview";
        public static final String KEY_WATCHFACE_ZIP = "key_watchface_zip";
        public static final String KEY_WATCHFACE_NAME = "key_watchface_name";
        public static final String KEY_IS_DIY = "key_is_diy";
        public static final String KEY_DISPLAY_NAME = "key_display_name";

        public static final String KEY_FORCE_UPDATE = "key_force_update";
    }

    /**
     * Paths for data items are kept apart from the message identifiers below; this one begins with
     * a slash while those do not.
     */
    public static final class DataItemId {
        public static final String DATA_CHANGE_WATCHFACE = "/data_change_watchface";
    }

    public static final class MessageId {
        public static final String MESSAGE_CHNAGE_WATCHFACE = "message_change_watchface";
        public static final String MESSAGE_CONNECTED = "message_connected";
        public static final String MESSAGE_DISCONNECTED = "message_disconnected";
        public static final String MESSAGE_SUCCESS_CHANGING = "message_success_changing";
        public static final String MESSAGE_TERMINATE_CHANGING = "message_terminate_changing";
        public static final String MESSAGE_UPDATE_WEATHER = "message_update_weather";
    }
}
