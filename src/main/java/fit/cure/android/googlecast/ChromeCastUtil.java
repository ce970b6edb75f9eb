/*
 * Turns Cast load requests into Google Cast SDK objects. getMediaInfo builds a MediaInfo from
 * plain arguments, while buildMediaInfo and buildMediaLoadOptions read a React Native ReadableMap
 * and fill defaults for absent keys. The two map-based builders share one pattern: read a key only
 * when hasKey is true, and copy customData into a JSONObject.
 */
package fit.cure.android.googlecast;

import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONObject;

public class ChromeCastUtil {
    /***
     * Create a MediaInfo object here
     * @param contentId
     * @param title
     * @param imgUrl
     * @param contentType
     */
    public static MediaInfo getMediaInfo(String contentId, String title, String imgUrl, String contentType) {
        // Metadata is always typed as a movie and the stream as buffered, whatever the content.
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        // One image is always attached here, unlike buildMediaInfo, where the image is optional.
        movieMetadata.addImage(new WebImage(Uri.parse(imgUrl)));

        return new MediaInfo.Builder(contentId)
                .setContentType(contentType)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(movieMetadata)
                .build();
    }
    /**
     * Returns null when mediaUrl is missing or null, so callers must check the result before
     * loading; every other key is optional.
     */
    public static MediaInfo buildMediaInfo(ReadableMap mediaInfoMap) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // A key that is present but holds a null value also yields null, and that field is then
        // left unset.
        String title = mediaInfoMap.hasKey("title") ? mediaInfoMap.getString("title") : null;
        if(title != null)
            metadata.putString(MediaMetadata.KEY_TITLE, title);

        String subtitle = mediaInfoMap.hasKey("subtitle") ? mediaInfoMap.getString("subtitle") : null;
        if(subtitle != null)
            metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);

        String imageUrl = mediaInfoMap.hasKey("imageUrl") ? mediaInfoMap.getString("imageUrl") : null;
        if(imageUrl != null)
            metadata.addImage(new WebImage(Uri.parse(imageUrl)));

        String mediaUrl = mediaInfoMap.hasKey("mediaUrl") ? mediaInfoMap.getString("mediaUrl") : null;
        if(mediaUrl == null) {
            Log.e("ChromecastModule", "failed to build MediaOptions as mediaUrl is null");
            return null;
        }
        // isLive defaults to false, which gives a buffered stream; true selects a live stream.
        boolean isLive = mediaInfoMap.hasKey("isLive") && mediaInfoMap.getBoolean("isLive");
        MediaInfo.Builder builder = new MediaInfo.Builder(mediaUrl)
                .setStreamType(isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED )
                .setMetadata(metadata);
        String contentType = mediaInfoMap.hasKey("contentType") ? mediaInfoMap.getString("contentType") : null;
        // Content type falls back to video/mp4 when the key is absent or null.
        builder.setContentType(contentType != null ? contentType : "video/mp4");

        // customData goes through toHashMap, so nested maps and arrays reach JSONObject as Java
        // collections.
        ReadableMap customDataMap = mediaInfoMap.getMap("customData");
        if(customDataMap != null)
            builder.setCustomData(new JSONObject(customDataMap.toHashMap()));

        return builder.build();
    }

    public static MediaLoadOptions buildMediaLoadOptions(ReadableMap options) {
        // playPosition is read in seconds and scaled to milliseconds below, e.g. 90 becomes 90000;
        // an absent key means start at 0.
        int playPosition = options.hasKey("playPosition") ? options.getInt("playPosition") : 0;
        // autoplay defaults to true, so only an explicit false turns it off.
        MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder()
                .setPlayPosition(playPosition * 1000) //Time in milliseconds
                .setAutoplay(!options.hasKey("autoplay") || options.getBoolean("autoplay"));

        // Credentials and their type are set independently of each other, each only when present.
        String credentials = options.hasKey("credentials") ? options.getString("credentials") : null;
        if(credentials != null) {
            builder.setCredentials(credentials);
        }
        String credentialsType = options.hasKey("credentialsType") ? options.getString("credentialsType") : null;
        if(credentialsType != null) {
            builder.setCredentialsType(credentialsType);
        }

        ReadableMap customDataMap = options.getMap("customData");
        if(customDataMap != null)
            builder.setCustomData(new JSONObject(customDataMap.toHashMap()));

        return builder.build();
    }
}
