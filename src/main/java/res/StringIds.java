/*
 * Maps the string resources for text-to-speech status, notifications, the gallery, text pages,
 * updates and chart formats to static int ids. Every field holds a string resource id, including
 * those whose names end in Id. The actual text comes from the resources, so it may change with the
 * device configuration.
 */
package res;

import com.quanovio.coded4walking.R;

/**
 * Exposes the strings that the code reads through static fields.
 */
public abstract class StringIds {
    public static final int ttsDone = R.string.tts_done;
    public static final int ttsError = R.string.tts_error;
    public static final int ttsLanguageUnavailable = R.string.tts_language_unavailable;
    public static final int ttsStarted = R.string.tts_started;
    public static final int ttsNotReady = R.string.tts_not_ready;
    public static final int defaultNotificationText = R.string.default_notification_text;
    public static final int defaultNotificationTitle = R.string.default_notification_title;
    public static final int emptyTextId = R.string.empty_text_id;
    public static final int gallery_empty = R.string.gallery_empty;
    public static final int gallery_item_missing = R.string.gallery_item_missing;
    public static final int gallery_no_description = R.string.gallery_no_description;
    public static final int updateHost = R.string.update_host;
    public static final int loading = R.string.loading;
    public static final int updateUrl = R.string.update_url;
    /**
     * markerXFormatId and markerYFormatId are string resource ids like the rest, despite the Id
     * suffix.
     */
    public static final int markerXFormatId = R.string.marker_xformat_id;
    public static final int markerYFormatId = R.string.marker_yformat_id;
    public static final int noValueTextId = R.string.no_value_text_id;
    public static final int notificationText = R.string.notification_text;
    /**
     * notificationTitle reads update_notification_title, a separate resource from
     * defaultNotificationTitle.
     */
    public static final int notificationTitle = R.string.update_notification_title;
    public static final int page_counter_empty = R.string.page_counter_empty;
    public static final int permissionMessage = R.string.permission_message;
    public static final int text_title = R.string.text_title;
    public static final int text_unavailable = R.string.text_unavailable;
    public static final int updateTag = R.string.update_tag;
}
