/*
 * Runs a magazine download in a DownloadTask, shows its title and progress, and reports success or
 * failure to a state listener. The magazine comes from the arguments set by newInstance;
 * onViewCreated reads it, binds the views and starts the task, which calls back onProgress and
 * onFinished. A result that arrives while the fragment is not resumed is kept in lastState and
 * delivered on the next onResume, and destroying the view cancels the task.
 */
package com.solreto.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import analytics.AnalyticsFactory;

import app.core.MagazineStorage;

import com.solreto.models.Magazine;
import com.solreto.services.DownloadTask;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.vocediferrara.R;

public class DownloadFragment extends Fragment implements DownloadTask.DownloadListener {

    public interface DownloadStateListener {
        void onStateChanged(boolean success);
    }

    /**
     * Null until the task finishes; a Boolean rather than boolean so that no result yet can be
     * told apart from failure.
     */
    private Boolean lastState;

    private Magazine magazine;
    private DownloadTask downloadTask;
    private DownloadStateListener stateListener;

    private TextView progressValueView;
    private TextView progressLabelView;
    private TextView titleView;

    private CircularProgressBar progressBar;

    private void startDownload(Magazine magazine) {
        // The task writes into the magazine's own directory under MagazineStorage and receives the
        // list of file URLs to fetch.
        downloadTask = new DownloadTask(this, MagazineStorage.magazineDirPath(getContext(), magazine.getId()));
        downloadTask.execute(MagazineStorage.buildFileUrls(getContext(), magazine));
        // Analytics record the download only for magazines without a product; this reads the field
        // set in onViewCreated, which holds the same magazine passed in.
        if (!this.magazine.hasProduct()) {
            AnalyticsFactory.create(requireContext()).trackMagazineDownload(magazine);
        }
    }

    public static DownloadFragment newInstance(Magazine magazine) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("MAGAZINE", magazine);

        DownloadFragment fragment = new DownloadFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private void updateProgress(String filename, int progress) {
        // Progress is dropped while not resumed; unlike the finish result it is not kept for
        // later.
        if (!isResumed()) {
            return;
        }

        // Default label for any filename not listed below, so an unknown file shows the magazine
        // step text.
        String step = getString(R.string.downloading_step_magazine);

        switch (filename) {
            case "magazine.json":
                step = getString(R.string.downloading_step_magazine);
                break;
            case "magazine.pdf":
                step = getString(R.string.downloading_step_pdf);
                break;
            case "sections.json":
                step = getString(R.string.downloading_step_sections);
                break;
            case "buttons.json":
                step = getString(R.string.downloading_step_buttons);
                break;
            case "articles.json":
                step = getString(R.string.downloading_step_articles);
                break;
        }

        // A progress of 0 leaves the previous percentage and bar in place and only changes the
        // step label.
        if (progress > 0) {
            progressValueView.setText(progress + "%");
            progressBar.setProgress(progress);
        }

        progressLabelView.setText(step);
    }

    public void cancelDownload() {
        if (downloadTask != null) {
            // cancel(true) lets the running task be interrupted; clearing the reference makes a
            // second call do nothing.
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    public void setStateListener(DownloadStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onFinished(Boolean success) {
        lastState = success;
        // Even when not delivered now, the value stays in lastState; it is never cleared, so every
        // later onResume delivers it again.
        if (stateListener != null && isResumed()) {
            stateListener.onStateChanged(success);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloading, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the download together with the view, since onViewCreated started it for this view.
        cancelDownload();
    }

    @Override
    public void onProgress(String filename, Integer progress) {
        updateProgress(filename, progress);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Deliver a result that arrived while the fragment was not visible
        if (lastState != null && stateListener != null) {
            stateListener.onStateChanged(lastState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        magazine = (Magazine)requireArguments().getSerializable("MAGAZINE");

        progressValueView = view.findViewById(R.id.text_view_progress_value);
        progressLabelView = view.findViewById(R.id.text_view_progress_label);
        titleView = view.findViewById(R.id.text_view_magazine_title);

        progressBar = view.findViewById(R.id.progress_bar);

        titleView.setText(magazine.getName());

        startDownload(magazine);
    }
}
