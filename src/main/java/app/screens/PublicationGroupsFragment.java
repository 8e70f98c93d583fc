/*
 * Lists publication groups in a vertical RecyclerView and can show a message banner whose button
 * opens a URL. newInstance stores the groups and the message as serializable arguments, and
 * onViewCreated reads them back to fill the adapter and the banner. The adapter reports item
 * clicks to onItemClick, which opens PublicationActivity for Publication items.
 */
package app.screens;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Publication;
import com.solreto.models.PublicationGroup;
import com.solreto.ui.PublicationActivity;
import com.vocediferrara.R;

import analytics.AnalyticsFactory;
import app.adapters.ItemListAdapter;
import app.adapters.OnItemClickListener;
import app.adapters.PublicationGroupAdapter;
import decoration.SpacingItemDecoration;

import java.util.ArrayList;

public class PublicationGroupsFragment extends Fragment implements OnItemClickListener {

    /**
     * Sends the message URL out as an ACTION_VIEW intent for another app to open.
     */
    private void onMessageButtonClick(PublicationGroup.Collection.Message message, View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUrl()));
        startActivity(intent);
    }

    /**
     * message may be null; it is stored as null and onViewCreated then hides the banner.
     */
    public static PublicationGroupsFragment newInstance(ArrayList publicationGroups, @Nullable PublicationGroup.Collection.Message message) {
        Bundle arguments = new Bundle();

        arguments.putSerializable("GROUPS", publicationGroups);
        arguments.putSerializable("MESSAGE", message);

        PublicationGroupsFragment fragment = new PublicationGroupsFragment();

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_publication_groups, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsFactory.create(requireContext()).trackKiosk();
    }

    @Override
    public void onItemClick(View view, Object object) {
        // Only Publication items open a screen; any other clicked object is ignored.
        if (object instanceof Publication) {
            startActivity(PublicationActivity.newIntent(getActivity(), (Publication)object));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The casts match the types newInstance stored under GROUPS and MESSAGE; requireArguments
        // throws if no arguments were set.
        ArrayList publicationGroups = (ArrayList) requireArguments().getSerializable("GROUPS");
        PublicationGroup.Collection.Message message = (PublicationGroup.Collection.Message) requireArguments().getSerializable("MESSAGE");
        ItemListAdapter adapter = new PublicationGroupAdapter();
        // The fragment registers itself as the click listener before the items are added.
        adapter.setClickListener(this);

        adapter.addItems(publicationGroups);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Vertical, not reversed: groups appear top to bottom in list order.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.publication_groups_spacing), true, true));

        recyclerView.setAdapter(adapter);

        View messageLayout = view.findViewById(R.id.message_layout);

        // A message shows the banner text; the button appears only when hasAction is true, e.g. a
        // message with an action gets a labelled button opening its URL, one without gets text
        // only.
        if (message != null) {
            TextView messageText = view.findViewById(R.id.message_text);
            Button messageButton = view.findViewById(R.id.message_button);

            messageText.setText(message.getText());

            messageLayout.setVisibility(VISIBLE);

            if (message.hasAction()) {
                messageButton.setVisibility(VISIBLE);
                messageButton.setText(message.getLabel());
                // The lambda captures this message, so the click opens the URL it had when the
                // view was created.
                messageButton.setOnClickListener(v -> onMessageButtonClick(message, v));
            } else {
                messageButton.setVisibility(GONE);
            }
        } else {
            // With no message the whole banner, text and button, is hidden.
            messageLayout.setVisibility(GONE);
        }
    }
}
