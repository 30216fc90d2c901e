/*
 * String keys and codes used on the phone side of a watch face transfer: the package suffix, an
 * action name, the data item path, data map keys, message IDs, and the result codes returned by
 * WearDataSyncManager.sync.
 */
package com.cylalia.fantasy.watchface;

public class Constants {

    /**
     * ChangeWatchRunnable.toAsset rejects any path that does not end in this suffix.
     */
    public static final String ZIP_SUFFIX = ".mh";

    public static final class Action {
        public static final String ACTION_SELECT_ITEM = "action.SELECT_ITEM";
    }

    public static final class DataItemId {
        /**
         * Path of the data item that ChangeWatchRunnable writes each package into.
         */
        public static final String DATA_CHANGE_WATCHFACE = "/data_change_watchface";
    }

    /**
     * Keys of that data item's map; the preview entry is written only when a thumbnail bitmap
     * loads.
     */
    public static final class Key {
        public static final String KEY_WATCHFACE_ZIP = "key_watchface_zip";
        public static final String KEY_PREVIEW = "key_preview";
        public static final String KEY_WATCHFACE_NAME = "key_watchface_name";
        public static final String KEY_FORCE_UPDATE = "key_force_update";
        public static final String KEY_IS_DIY = "key_is_diy";
        public static final String KEY_DISPLAY_NAME = "key_display_name";
    }

    public static final class MessageId {
        public static final String MESSAGE_CHNAGE_WATCHFACE = "message_change_watchface";
        public static final String MESSAGE_UPDATE_WEATHER = "message_update_weather";
        public static final String MESSAGE_TERMINATE_CHANGING = "message_terminate_changing";
        public static final String MESSAGE_SUCCESS_CHANGING = "message_success_changing";
    }

    /**
     * Result of WearDataSyncManager.sync; getStatus exposes it as a number from 0 to 3.
     */
    public enum ReturnCode {
        SUCCESS(0),
        ERROR_CLIENT_NOT_CONNECTED(1),
        ERROR_HAS_WATCH_SYNCING(2),
        ERROR_WATCH_FACE_NOT_EXIST(3);
        protected int status;

        ReturnCode(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
