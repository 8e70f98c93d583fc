package app.screens;

import android.content.Context;
import android.content.Intent;

import app.core.AuthSession;

import com.solreto.models.TextArticle;
import com.solreto.ui.WebViewActivity;
import com.vocediferrara.R;

/**
 * Opens an article of an issue (a text article, or one linked from a web page) as its web page in
 * the app's web view, with the session parameters, like the article areas on the pages.
 */
public abstract class ArticleIntents {

    public static Intent newIntent(Context context, int articleId) {
        return articleIntent(context, context.getString(R.string.reader_article_title), articleId);
    }

    public static Intent createIntent(Context context, TextArticle article) {
        return articleIntent(context, article.getTitle(), article.getId());
    }

    private static Intent articleIntent(Context context, String title, int articleId) {
        String url = context.getString(R.string.article_page_url, articleId);
        return WebViewActivity.intentForTitleUrl(context, title, AuthSession.buildUrl(context, url));
    }
}
