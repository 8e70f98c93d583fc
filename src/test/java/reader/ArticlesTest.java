/*
 * Drives the articles tab of issue 102's reader through tab selection, search and the section list
 * to the article page. Each step is checked by the activity it records as started. The lists fill
 * asynchronously, so each one is polled with Wait.until before it is used.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.solreto.ui.MagazineReadActivity;
import com.solreto.ui.TextArticlesListActivity;
import com.solreto.ui.WebViewActivity;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest extends ReaderTestBase {

    /**
     * Returns the RecyclerView that is the root view of the tagged fragment, or null while that
     * fragment is not added or has no view, so callers can poll it; the cast fails if the root is
     * not a RecyclerView.
     */
    private static RecyclerView list(MagazineReadActivity activity, String tag) {
        androidx.fragment.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getView() != null ? (RecyclerView) fragment.getView() : null;
    }

    /**
     * Issue 102 has articles and no product: the reader gets the PDF, contents and articles tabs.
     * The articles tab lists its two sections, the search narrows them, a section lists its
     * articles and an article opens its page.
     */
    @Test
    public void articlesTabOpensSectionAndArticle() throws Exception {
        MagazineReadActivity activity = read(download(102), null, 1);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Three tabs: PDF, contents and articles, because this issue has articles.
        assertEquals(3, tabs.getTabCount());

        tabs.getTabAt(2).select();
        // The null check comes first, so the lambda never dereferences the list of a fragment that
        // is not attached yet.
        Wait.until(() -> list(activity, "f2") != null && list(activity, "f2").getAdapter().getItemCount() == 2);

        EditText field = activity.findViewById(R.id.edit_text_search);
        field.setText("palio");
        // Only the ACTION_DOWN of Enter is sent; that alone must run the search and leave one of
        // the two sections.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Wait.until(() -> list(activity, "f2").getAdapter().getItemCount() == 1);

        list(activity, "f2").findViewHolderForAdapterPosition(0).itemView.performClick();
        // Under Robolectric the click does not open the screen; the started intent is only
        // recorded and is read back here.
        Intent section = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextArticlesListActivity.class.getName(), section.getComponent().getClassName());

        // The recorded intent is built into a real activity, so the article list is driven by the
        // section's extras.
        TextArticlesListActivity articles = Robolectric.buildActivity(TextArticlesListActivity.class, section).setup().get();
        assertEquals("Cronaca", articles.getSupportActionBar().getTitle());
        RecyclerView articleList = articles.findViewById(R.id.recycler_view);
        assertEquals(1, articleList.getAdapter().getItemCount());
        articleList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent article = shadowOf(articles).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
        // Matching on the extras' string form checks that article 1022's URL is carried, whatever
        // key holds it.
        assertTrue(article.getExtras().toString().contains("/api/v4/magazine_articles/1022.html?app_key="));
    }
}
