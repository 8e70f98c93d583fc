package kiosk;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Publication;
import com.solreto.network.RestClient;

import org.robolectric.Robolectric;




/** Small helpers shared by the kiosk tests. */
final class Screen {

    static {
        // Android sets it; the app sends it as its User-Agent
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
    }

    private Screen() {}

    /** Hosts a fragment in a plain activity, as MainActivity hosts its tabs. */
    static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** Lays a list out on a phone-sized screen so its rows exist. */
    static RecyclerView layout(RecyclerView list) {
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static View row(RecyclerView list, int position) {
        layout(list).scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A publication as the server sends it, read by the app's own Gson. */
    static Publication publication(String json) {
        return RestClient.getGson().fromJson(json, Publication.class);
    }
}
