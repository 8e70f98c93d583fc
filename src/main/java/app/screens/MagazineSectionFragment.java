package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsFactory;

import app.adapters.ItemListAdapter;
import app.adapters.OnItemClickListener;
import app.adapters.TextArticleAdapter;
import app.adapters.TextArticleSectionAdapter;

import com.solreto.models.TextArticle;
import com.solreto.models.TextArticleSection;
import com.solreto.network.MagazineApi;
import com.solreto.network.RestClient;
import com.solreto.ui.TextArticlesListActivity;
import com.vocediferrara.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import reader.SearchableReader;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A text tab of the reader: the contents (every section followed by its articles) or the
 * sections alone, each opening its article list. The articles are loaded from the server,
 * filtered by the search term when there is one.
 */
public class MagazineSectionFragment extends Fragment implements OnItemClickListener, SearchableReader, Callback<ArrayList<TextArticle>> {

    private ItemListAdapter adapter;
    private Call<ArrayList<TextArticle>> call;
    private String magazineName;
    private int magazineId;
    private Date publishedOn;

    public static MagazineSectionFragment newInstance(String magazineName, int magazineId, Date publishedOn, String searchTerm, boolean showArticles) {
        Bundle arguments = new Bundle();
        arguments.putString("MAGAZINE_NAME", magazineName);
        arguments.putInt("MAGAZINE_ID", magazineId);
        arguments.putSerializable("PUBLISHED_ON", publishedOn);
        arguments.putString("SEARCH_TERM", searchTerm);
        arguments.putBoolean("SHOW_ARTICLES", showArticles);
        MagazineSectionFragment fragment = new MagazineSectionFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_magazine_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        magazineName = args.getString("MAGAZINE_NAME");
        magazineId = args.getInt("MAGAZINE_ID");
        publishedOn = (Date) args.getSerializable("PUBLISHED_ON");

        adapter = args.getBoolean("SHOW_ARTICLES") ? new TextArticleAdapter(publishedOn) : new TextArticleSectionAdapter();
        adapter.setClickListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        loadArticles(args.getString("SEARCH_TERM"));
    }

    @Override
    public void onDestroyView() {
        if (call != null) {
            call.cancel();
        }
        super.onDestroyView();
    }

    private void loadArticles(String query) {
        if (call != null) {
            call.cancel();
        }
        call = RestClient.createService(MagazineApi.class).getMagazineArticles(magazineId, query);
        call.enqueue(this);
    }

    @Override
    public void onResponse(Call<ArrayList<TextArticle>> call, Response<ArrayList<TextArticle>> response) {
        if (!response.isSuccessful() || response.body() == null) {
            return;
        }
        // one section per section name, in the order the articles come
        LinkedHashMap<String, ArrayList<TextArticle>> bySection = new LinkedHashMap<>();
        for (TextArticle article : response.body()) {
            bySection.computeIfAbsent(article.getSection(), name -> new ArrayList<>()).add(article);
        }
        ArrayList<TextArticleSection> sections = new ArrayList<>();
        bySection.forEach((name, articles) -> sections.add(new TextArticleSection(name, articles)));
        adapter.setItems(sections);
    }

    @Override
    public void onFailure(Call<ArrayList<TextArticle>> call, Throwable t) {
    }

    @Override
    public void search(String term, SearchDirection direction) {
        loadArticles(term);
    }

    @Override
    public void clear() {
        loadArticles(null);
    }

    @Override
    public void onItemClick(View view, Object item) {
        if (item instanceof TextArticleSection) {
            startActivity(TextArticlesListActivity.createIntent(requireContext(), magazineId, magazineName, publishedOn, (TextArticleSection) item));
        } else if (item instanceof TextArticle) {
            AnalyticsFactory.create(requireContext()).trackArticle(magazineName, magazineId, (TextArticle) item);
            startActivity(ArticleIntents.createIntent(requireContext(), (TextArticle) item));
        }
    }
}
