/*
 * Shows a magazine PDF in a PDFReader view with clickable buttons and articles laid over its
 * pages, and reacts to taps, page changes, menu actions and searches. onViewCreated reads the
 * arguments written by ReaderFragmentBuilder, loads any lists not passed in from MagazineStorage,
 * and picks the bottom control panel for preview or full mode. It then opens the document and
 * either searches or jumps to the first page; if opening fails, it deletes the stored magazine and
 * finishes the activity. Each page change restarts a three-second timer that records a page-read
 * event with the section that holds the page. onDestroyView closes the document and cancels that
 * timer.
 */
package com.solreto.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import actions.ButtonActions;

import analytics.AnalyticsFactory;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.solreto.models.Article;
import com.solreto.models.Button;
import com.solreto.models.Section;
import com.solreto.pdfreader.PDFPreviewSlider;
import com.solreto.pdfreader.PDFReader;
import com.vocediferrara.R;

import java.util.Objects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import page.PageItem;
import pdfcore.PageThumbnailProvider;

import reader.SearchableReader;

import app.core.MagazineStorage;

public class ReaderFragment extends Fragment implements PDFReader.OnTapListener, PDFReader.PageChangeListener, SearchableReader {

    // Order matches the children of the bottom controls flipper
    private enum ReaderMode {
        /**
         * The code never selects this one; full mode relies on the flipper still showing its first
         * child, so it must stay first.
         */
        SLIDER,
        PREVIEW_WITH_LOGIN,
        PREVIEW
    }

    /**
     * The host activity may implement this. onAttach leaves the listener null otherwise, and
     * onBlankTap calls it in step with sliding the bottom controls.
     */
    public interface ControlsListener {
        void showControls();

        void hideControls();
    }

    /**
     * Receives the page rendered by Picasso and turns it into a share intent with an image, or a
     * text-only one. fileName is the cache file's base name, built as magazineId-page.
     */
    private class ShareImageCallback implements Target {
        private final String text;
        private final String subject;
        private final String fileName;

        public ShareImageCallback(String text, String subject, String fileName) {
            this.text = text;
            this.subject = subject;
            this.fileName = fileName;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // saveBitmap returns null on IOException; then the page is shared as text only.
            File file = saveBitmap(bitmap, fileName);
            if (file == null) {
                onBitmapFailed(null, null);
                return;
            }
            // The authority string has to match the FileProvider declared for the app. Otherwise
            // getUriForFile throws and nothing is shared.
            Uri uri = FileProvider.getUriForFile(requireContext(), "com.vocediferrara.provider", Objects.requireNonNull(file));

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, text);
            share.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(share, getString(R.string.reader_share)));
        }

        /**
         * onBitmapLoaded also calls this directly with null arguments, so it must not read them.
         */
        @Override
        public void onBitmapFailed(Exception exception, Drawable errorDrawable) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(share, getString(R.string.reader_share)));
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    /**
     * Collects the keys that onViewCreated reads. ID and PUBLICATION_ID are always set. The
     * builder never sets BUTTONS, ARTICLES or SECTIONS, so fragments built here load those lists
     * from MagazineStorage.
     */
    public static class ReaderFragmentBuilder {
        private final Bundle arguments;

        public ReaderFragmentBuilder(int id, int publicationId) {
            this.arguments = new Bundle();
            this.arguments.putInt("ID", id);
            this.arguments.putInt("PUBLICATION_ID", publicationId);
        }

        public ReaderFragment build() {
            ReaderFragment fragment = new ReaderFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        public ReaderFragmentBuilder initialPage(int page) {
            arguments.putInt("INITIAL_PAGE", page);
            return this;
        }

        public ReaderFragmentBuilder pdfPath(String path) {
            arguments.putString("PDF_PATH", path);
            return this;
        }

        public ReaderFragmentBuilder preview(boolean preview) {
            arguments.putBoolean("PREVIEW", preview);
            return this;
        }

        public ReaderFragmentBuilder searchTerm(String term) {
            arguments.putString("SEARCH_TERM", term);
            return this;
        }

        /**
         * onViewCreated tests only whether SHOW_LOGIN is present, not its value, so calling this
         * with false still selects the login panel and login button.
         */
        public ReaderFragmentBuilder showLogin(Boolean loginShown) {
            arguments.putBoolean("SHOW_LOGIN", loginShown);
            return this;
        }

        public ReaderFragmentBuilder title(String title) {
            arguments.putString("TITLE", title);
            return this;
        }
    }

    /**
     * Keyed by the button image type's name, so each icon bitmap is built once per fragment and
     * shared by every button of that type.
     */
    private final HashMap<String, Bitmap> iconCache = new HashMap<>();

    private PDFReader pdfReader;
    private ViewFlipper bottomControls;
    private TextView currentPageText;

    private int magazineId;
    private String title;
    /**
     * Holds Section objects. An empty list disables the sections menu item, and the page timer
     * scans it to find the section a page belongs to.
     */
    private ArrayList sections = new ArrayList();
    private ControlsListener controlsListener;
    private ActivityResultLauncher sectionsLauncher;
    private Timer pageTimer;

    /**
     * Synchronized because the Timer thread adds pages while onPageChanged reads the list on the
     * main thread. It holds boxed page numbers.
     */
    private final List trackedPages = Collections.synchronizedList(new ArrayList());
    /**
     * Starts true to match the controls being shown on screen; onBlankTap flips it after each
     * animation.
     */
    private boolean controlsVisible = true;
    private boolean previewMode = false;
    // Picasso holds its targets weakly, so the share target is kept here while the page renders.
    private Target shareTarget;

    /**
     * Writes the bitmap as a quality-80 JPEG to cacheDir/<fileName>.jpg, overwriting any earlier
     * share of the same page, and marks it readable by everyone. It returns null on IOException,
     * which sends ShareImageCallback to its text-only path.
     */
    private File saveBitmap(Bitmap bitmap, String fileName) {
        FileOutputStream out = null;
        File file = null;
        try {
            file = new File(requireContext().getCacheDir(), fileName + ".jpg");
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            file.setReadable(true, false);
            out.flush();
            out.close();
            return file;
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * A BitmapDrawable returns its own bitmap, and a vector drawable is drawn onto a new ARGB_8888
     * bitmap at its intrinsic size. Any other type, including a null drawable, throws
     * IllegalArgumentException, which propagates up through applyButtonIcons into onViewCreated.
     */
    private Bitmap drawableToBitmap(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable
                || drawable instanceof VectorDrawableCompat) {
            Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }

        throw new IllegalArgumentException("unsupported drawable type");
    }

    /**
     * Image types not listed here fall through to the generic link icon.
     */
    private int iconResIdFor(Button.Type buttonType) {
        switch (buttonType) {
            case GALLERY:
                return R.drawable.ic_button_gallery;
            case AUDIO:
                return R.drawable.ic_button_audio;
            case DISCUSSION:
                return R.drawable.ic_button_discussion;
            case DOCUMENT:
                return R.drawable.ic_button_document;
            case MAGAZINE:
                return R.drawable.ic_button_magazine;
            case MAIL:
                return R.drawable.ic_button_mail;
            case VIDEO:
                return R.drawable.ic_button_video;
            case YOUTUBE:
                return R.drawable.ic_button_youtube;
            case VIMEO:
                return R.drawable.ic_button_vimeo;
            case WIKIPEDIA:
                return R.drawable.ic_button_wikipedia;
            case GAME_LETTER_HUNT:
                return R.drawable.ic_game_letter_hunt;
            case GAME_LUCKY_CALL:
                return R.drawable.ic_game_lucky_call;
            case GAME_MUSHROOM_HUNT:
                return R.drawable.ic_game_mushroom_hunt;
            case GAME_CHOICE:
                return R.drawable.ic_game_choice;
            default:
                return R.drawable.ic_button_link;
        }
    }

    /**
     * Fills the share_page_url pattern with the magazine id and the current page. It returns null
     * when no reader exists.
     */
    private String buildShareUrl() {
        if (pdfReader == null) return null;

        return String.format(getString(R.string.share_page_url), magazineId, pdfReader.getCurrentPage());
    }

    /**
     * The host activity is finished right after login starts, so the reader is not left behind it.
     */
    private void onLoginClick(View v) {
        startActivity(LoginActivity.newIntentForMagazine(getContext(), magazineId));
        requireActivity().finish();
    }

    private void onPurchaseClick(View v) {
        startActivity(PrepareMagazineActivity.newIntent(getContext(), magazineId));
        requireActivity().finish();
    }

    /**
     * Edits the given list in place and returns that same list. Buttons of type UNKNOWN are
     * removed through the iterator, which avoids a ConcurrentModificationException. The icon is
     * chosen by getImageType, not by getType, and every kept button gets the shared tint color.
     */
    private ArrayList applyButtonIcons(ArrayList buttons) {
        int tintColor = ContextCompat.getColor(requireContext(), R.color.reader_button_color);

        for (Iterator it = buttons.iterator(); it.hasNext(); ) {
            Button button = (Button)it.next();

            if (button.getType() == Button.Type.UNKNOWN) {
                it.remove();
                continue;
            }

            Bitmap icon = iconCache.get(button.getImageType().name());

            if (icon == null) {
                icon = drawableToBitmap(requireContext(), iconResIdFor(button.getImageType()));

                iconCache.put(button.getImageType().name(), icon);
            }

            button.setColor(tintColor);
            button.setImage(icon);
        }

        return buttons;
    }

    private void shareCurrentPage() {
        if (pdfReader == null) return;

        int pageNumber = pdfReader.getCurrentPage();
        String text = getString(R.string.reader_share_text, buildShareUrl());
        String subject = getString(R.string.reader_share);

        new Picasso.Builder(requireContext())
                .addRequestHandler(new PageThumbnailProvider(pdfReader))
                .build()
                .load("solreto://" + pageNumber)
                .resize(700, 1024)
                .into(shareTarget = new ShareImageCallback(text, subject, magazineId + "-" + pageNumber));
    }

    /**
     * Records the search term, then maps the reader-neutral direction onto PDFReader's own enum. A
     * reader must exist, because pdfReader is not null-checked here.
     */
    @Override
    public void search(String term, SearchableReader.SearchDirection direction) {
        AnalyticsFactory.create(requireContext()).trackMagazineSearch(term);

        pdfReader.search(term, direction == SearchableReader.SearchDirection.FORWARD ? PDFReader.Direction.FORWARD : PDFReader.Direction.BACKWARD);
    }

    /**
     * Only Article hits are consumed. They open the article URL in WebViewActivity, and any other
     * item returns false so the reader can handle it.
     */
    @Override
    public boolean onDoubleTapHit(PageItem hit) {
        if (hit instanceof Article) {
            Article article = (Article)hit;

            AnalyticsFactory.create(requireContext()).trackArticleRead(title, magazineId);

            startActivity(WebViewActivity.intentForTitleUrl(requireContext(),
                    getString(R.string.reader_article_title),
                    article.getUrl(requireContext())));
            return true;
        }

        return false;
    }

    /**
     * The result launcher is registered here because registerForActivityResult must run before the
     * fragment reaches the started state.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        sectionsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
            @Override
            public void onActivityResult(Object result) {
                handleResult((ActivityResult)result);
            }

            public void handleResult(ActivityResult result) {
                // SectionsActivity reports the chosen Section under "SECTION"; the reader then
                // jumps to that section's first page.
                if (result.getResultCode() != Activity.RESULT_OK) return;

                Intent data = result.getData();

                Section section = (Section) data.getSerializableExtra("SECTION");

                if (pdfReader != null && section != null) {
                    pdfReader.goToPage(section.getFromPage());
                }
            }
        });

        // A host that does not implement ControlsListener leaves the field null, and every caller
        // checks for that.
        try {
            controlsListener = (ControlsListener)context;
        } catch (ClassCastException e) {
            // Ignore
        }
    }

    /**
     * Slides the bottom controls down by their own height to hide them, or back to 0 to show them,
     * over 300 ms. It always returns true, so a blank tap is always consumed.
     */
    @Override
    public boolean onBlankTap() {
        if (controlsVisible) {
            if (controlsListener != null) {
                controlsListener.hideControls();
            }

            bottomControls.animate().translationY(bottomControls.getHeight()).setDuration(300).start();
        } else {
            if (controlsListener != null) {
                controlsListener.showControls();
            }

            bottomControls.animate().translationY(0.0f).setDuration(300).start();
        }

        controlsVisible = !controlsVisible;

        return true;
    }

    /**
     * Button hits are recorded and then handed to ButtonActions. Its result decides whether the
     * tap counts as handled.
     */
    @Override
    public boolean onSingleTapHit(PageItem hit) {
        if (hit instanceof Button) {
            Button button = (Button) hit;

            AnalyticsFactory.create(requireContext()).trackMultimediaClick(button, title, magazineId);

            return ButtonActions.perform(requireContext(), button);
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reader, container, false);
    }

    /**
     * pdfReader is set to null so that later callbacks, such as share or buildShareUrl, see no
     * reader. Cancelling the timer stops a pending page-read task from running after the view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        if (pdfReader != null) {
            pdfReader.closeDocument();
            pdfReader = null;
        }

        if (pageTimer != null) {
            pageTimer.cancel();
            pageTimer = null;
        }

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // This returns true even when there are no sections and nothing is launched, so the item
        // is always treated as handled.
        if (id == R.id.sections) {
            if (sections.size() > 0) {
                Intent intent = SectionsActivity.createIntent(requireContext(), magazineId, title, sections);

                sectionsLauncher.launch(intent);
            }

            return true;
        }

        if (id == R.id.share) {
            shareCurrentPage();
            return true;
        }

        return false;
    }

    /**
     * Updates the "page X of N" label, then cancels any pending timer, so only a page left on
     * screen for 3 s counts. For example, moving from page 3 to 4 after 2 s drops page 3, and page
     * 4 is recorded 3 s later. In preview mode a page already recorded is skipped; in full mode
     * every visit is recorded again.
     */
    @Override
    public void onPageChanged(int page) {
        currentPageText.setText(String.format(getString(R.string.reader_current_page), page, pdfReader.getPageCount()));

        if (pageTimer != null) {
            pageTimer.cancel();
            pageTimer = null;
        }

        if (previewMode && trackedPages.contains(page)) return;

        pageTimer = new Timer();

        pageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's thread. The loop takes the first section whose
                // inclusive fromPage..toPage range contains the page; for page 12 and sections
                // 1-10 and 11-20 it picks 11-20. It leaves currentSection null when no section
                // matches.
                trackedPages.add(page);

                Section currentSection = null;

                // Find the section that contains the page
                for (Iterator it = sections.iterator(); it.hasNext(); ) {
                    Section section = (Section)it.next();

                    if (section.getFromPage() <= page && section.getToPage() >= page) {
                        currentSection = section;

                        break;
                    }
                }

                AnalyticsFactory.create(requireContext()).trackPageRead(title, magazineId, page, currentSection);
            }
        }, 3000L);
    }

    /**
     * Stops any search still running while the fragment is not visible.
     */
    @Override
    public void onPause() {
        if (pdfReader != null) {
            pdfReader.stopSearch();
        }

        super.onPause();
    }

    /**
     * With no sections, the item is disabled and its icon is dimmed to alpha 50 of 255. The icon
     * is assumed non-null.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem sectionsButton = menu.findItem(R.id.sections);

        if (sectionsButton != null && sections.size() == 0) {
            sectionsButton.setEnabled(false);
            Drawable icon = sectionsButton.getIcon();
            Objects.requireNonNull(icon).setAlpha(50);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        // BUTTONS, ARTICLES and SECTIONS in the arguments take priority over the lists kept in
        // MagazineStorage. The locals shadow the fields until they are copied over below.
        Bundle args = requireArguments();

        int magazineId = args.getInt("ID");
        int publicationId = args.getInt("PUBLICATION_ID");
        String title = args.getString("TITLE");
        String pdfPath = args.getString("PDF_PATH");
        // Pages start at 1 when no initial page is given.
        int initialPage = args.getInt("INITIAL_PAGE", 1);
        boolean previewMode = args.getBoolean("PREVIEW", false);

        ArrayList buttons;

        if (args.containsKey("BUTTONS")) {
            buttons = (ArrayList) args.getSerializable("BUTTONS");
        } else {
            buttons = MagazineStorage.loadButtons(requireContext(), magazineId);
        }

        ArrayList articles;

        if (args.containsKey("ARTICLES")) {
            articles = (ArrayList) args.getSerializable("ARTICLES");
        } else {
            articles = MagazineStorage.loadArticles(requireContext(), magazineId);
        }

        if (args.containsKey("SECTIONS")) {
            sections = (ArrayList) args.getSerializable("SECTIONS");
        } else {
            sections = MagazineStorage.loadSections(requireContext(), magazineId);
        }

        this.magazineId = magazineId;
        this.title = title;
        this.previewMode = previewMode;

        currentPageText = view.findViewById(R.id.text_view_current_page);
        bottomControls = view.findViewById(R.id.layout_controls_bottom);

        PDFPreviewSlider pdfSlider = view.findViewById(R.id.pdf_preview_slider);

        // The presence of SHOW_LOGIN chooses which panel button gets a listener: login or
        // purchase. The other button's view is left without one.
        if (args.containsKey("SHOW_LOGIN")) {
            view.findViewById(R.id.preview_button_login).setOnClickListener(this::onLoginClick);
        } else {
            view.findViewById(R.id.button_purchase).setOnClickListener(this::onPurchaseClick);
        }

        pdfReader = view.findViewById(R.id.pdf_reader);

        pdfReader.setOnTapListener(this);
        pdfReader.addPageChangeListener(this);

        // Only preview mode changes the panel, using the enum ordinal as the flipper child index.
        if (previewMode) {
            if (args.containsKey("SHOW_LOGIN")) {
                bottomControls.setDisplayedChild(ReaderMode.PREVIEW_WITH_LOGIN.ordinal());
            } else {
                bottomControls.setDisplayedChild(ReaderMode.PREVIEW.ordinal());
            }
        }

        String pdfUri = "file://" + pdfPath;
        ArrayList clickables = new ArrayList();

        if (buttons != null) {
            clickables.addAll(applyButtonIcons(buttons));
        }

        if (articles != null) {
            clickables.addAll(articles);
        }

        // Buttons come before articles in the clickable list passed to the reader.
        if (pdfReader.openDocument(pdfUri, clickables)) {
            if (!previewMode) {
                // The page slider is only connected in full mode; preview mode shows one of the
                // purchase or login panels instead.
                pdfSlider.setReader(pdfReader);
            }

            // Called directly so the label and the page-read timer are set for the first page even
            // if goToPage fires no change event.
            onPageChanged(initialPage);

            if (args.containsKey("SEARCH_TERM")) {
                search(args.getString("SEARCH_TERM"), SearchableReader.SearchDirection.FORWARD);
            } else {
                pdfReader.goToPage(initialPage);
            }
        } else {
            // A file that cannot be opened is deleted from storage so it can be fetched again, and
            // the activity ends with RESULT_CANCELED.
            MagazineStorage.deleteMagazine(requireContext(), magazineId);

            if (getActivity() != null) {
                final FragmentActivity activity = getActivity();

                Toast.makeText(activity.getApplicationContext(), R.string.reader_cannot_open, Toast.LENGTH_LONG).show();
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        }

        // The read event is recorded even when opening failed above.
        if (previewMode) {
            AnalyticsFactory.create(requireContext()).trackMagazineReadPreview(title, magazineId, publicationId);
        } else {
            AnalyticsFactory.create(requireContext()).trackMagazineRead(title, magazineId, publicationId);
        }
    }

    /**
     * Requires onViewCreated to have run and onDestroyView not yet, since pdfReader is not
     * null-checked.
     */
    @Override
    public void clear() {
        pdfReader.close();
    }

    /**
     * Tells the reader to redraw its pages after the configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        pdfReader.refresh();
    }
}
