package actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.core.AuthSession;

import com.solreto.models.Button;
import com.solreto.ui.GalleryActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.WebViewActivity;

/**
 * What a tapped page button does, by its type.
 */
public abstract class ButtonActions {

    /**
     * Starts the button's screen and returns true; an UNKNOWN button does nothing and returns
     * false. A button that requires authentication gets the session parameters on its URL.
     */
    public static boolean perform(Context context, Button button) {
        String url = button.isAuthRequired() ? AuthSession.buildUrl(context, button.getUrl()) : button.getUrl();
        Intent intent;

        switch (button.getType()) {
            case GALLERY:
                intent = GalleryActivity.createIntent(context, button.getItems());
                break;
            case MAGAZINE:
                intent = PrepareMagazineActivity.newIntent(context, button.getMagazineId());
                break;
            case MAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url.startsWith("mailto:") ? url : "mailto:" + url));
                break;
            case AUDIO:
                intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/*");
                break;
            case VIDEO:
                intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
                break;
            case GAME_LETTER_HUNT:
            case GAME_CHOICE:
            case GAME_LUCKY_CALL:
            case GAME_MUSHROOM_HUNT:
                // games run in the app's web view with the session, like the games tab
                intent = WebViewActivity.intentForTitleUrl(context, button.getPreviewText(), AuthSession.buildUrl(context, button.getUrl()));
                break;
            case UNKNOWN:
                return false;
            default:
                // LINK, DISCUSSION, DOCUMENT, YOUTUBE, VIMEO, WIKIPEDIA
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        context.startActivity(intent);
        return true;
    }
}
