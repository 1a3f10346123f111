package providers;

import com.seltetor.cheetahdirectoryandroidlib.R;

/**
 * The picture shown for a file picked from a cloud source (Filestack provider name), when the
 * file itself can't be previewed.
 */
public class ProviderIcons {

    /** @return the drawable for the provider, or null when there is none */
    public static Integer getIcon(String provider) {
        if (provider == null) {
            return null;
        }
        switch (provider.toLowerCase()) {
            case "facebook":
                return R.drawable.icon_facebook;
            case "device":
            case "googledrive":
            case "dropbox":
            case "box":
            case "onedrive":
            case "clouddrive":
            case "github":
            case "gmail":
                return R.drawable.doc_background;
            default:
                return null;
        }
    }
}
