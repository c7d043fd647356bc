package com.welnerio.mobile;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class NativeShare {

    /**
     * Results carrying this request code are treated as share results; any other request code is
     * ignored here.
     */
    private static final int NATIVE_SHARE_REQUEST = 192736710; // Unique int value to identify NativeShare action
    private static final String TAG = "NativeShare";
    private static final String MIME_TYPE = "text/plain"; // Only sharing text is supported

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == NATIVE_SHARE_REQUEST) {

            Log.d(TAG, "OnActivityResult: " + resultCode);

            // We only check if the share action has started; the result code
            // is not evaluated.
            UnityPlayer.UnitySendMessage("NativeShareBridge", "OnShare", "");
        }
    }

    /**
     * Creates a share intent to share a text message, url or both.
     *
     * @param text    - Not required
     * @param url     - Not required
     * @param subject - Not required, used as chooser title if present
     */
    public static void Share(String text, String url, String subject) {

        ShareItem item = new ShareItem(text, url, subject);

        shareItem(item);
    }

    private static void shareItem(final ShareItem item) {

        Log.d(TAG, "Share: " + item);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType(MIME_TYPE);

        // Text and URL are joined by a newline, e.g. "Hi" and "a.b/c" give "Hi\na.b/c"; when both
        // are null, no EXTRA_TEXT is added.
        if (item.getText() != null && item.getUrl() != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getText() + "\n" + item.getUrl());
        } else if (item.getText() != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getText());
        } else if (item.getUrl() != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getUrl());
        }

        if (item.getSubject() != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getSubject());
        }

        // Set a title for the chooser
        String title = "";
        // Subject wins over text for the title; when both are null, the title stays empty even if
        // a URL is set.
        if (item.getSubject() != null) {
            title = item.getSubject();
        } else if (item.getText() != null) {
            title = item.getText();
        }

        UnityPlayer.currentActivity.startActivityForResult(Intent.createChooser(shareIntent, title), NATIVE_SHARE_REQUEST);
    }

    private static class ShareItem {

        private String text;
        private String url;
        private String subject;

        public ShareItem(String text, String url, String subject) {

            this.text = text;
            this.url = url;
            this.subject = subject;
        }

        public String getText() {

            return text;
        }

        public String getUrl() {

            return url;
        }

        public String getSubject() {

            return subject;
        }

        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();
            sb.append("ShareItem{");

            if (text != null) {
                sb.append("text: ");
                sb.append(text);
            }

            if (url != null) {
                sb.append("url: ");
                sb.append(url);
            }

            if (subject != null) {
                sb.append("subject: ");
                sb.append(subject);
            }

            sb.append("}");

            return sb.toString();
        }
    }
}
