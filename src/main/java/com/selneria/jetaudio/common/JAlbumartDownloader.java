/*
 * Runs an in-activity album-art picker: it searches three image sources in turn for a term, shows
 * the merged, de-duplicated results in a grid, and saves the tapped image to a file. startSearch
 * resets the grid and calls searchImages with sourceDeezer; that response starts the sourceKakao
 * search, which then starts the sourceNaver search, and each parse method appends to the same
 * adapter. One lazily built Volley RequestQueue serves searches, thumbnails and downloads. The
 * ViewFlipper's child index marks whether the picker is shown: navigateBack(true) moves it to
 * child 1 and navigateBack(false) moves it back. A second navigateBack(false) cancels the network
 * work.
 */
package com.selneria.jetaudio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.ui_component.JViewFlipper;
import com.selneria.jetaudio.ui_component.kprogresshud.ProgressHud;
import com.selneria.jetaudioplut.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ByteArrayRequest;
import unnamed.BitmapRequest;
import unnamed.ItemSet;
import unnamed.TextHelper;
import unnamed.ArtworkMemoryCache;
import unnamed.MediaCard;
import unnamed.AlbumArtLoader;
import unnamed.Logger;
import unnamed.FeatureFlags;
import unnamed.ImageLoader;

/**
 * Owns every view of the picker panel and all of its search state, so one instance serves one
 * activity's panel; it is built in the constructor from the activity's views.
 */
public class JAlbumartDownloader {
    public Activity activity = null;
    public Context context = null;
    public SharedPreferences preferences = null;

    /**
     * Created in startSearch only when an activity is present, so every use below checks it for
     * null first.
     */
    public ProgressHud progressHud = null;
    public ViewFlipper flipper = null;
    public ImageButton searchButton = null;
    public ImageButton clearButton = null;
    public ImageButton deleteButton = null;
    public ImageButton backButton = null;
    public EditText artistEditText = null;
    public GridView gridView = null;

    /**
     * Source codes passed to searchImages; the chained calls below pass the literal values 1 and
     * 2, which match sourceKakao and sourceNaver.
     */
    public final int sourceDeezer = 0;
    public final int sourceKakao = 1;
    public final int sourceNaver = 2;
    /**
     * Records the source of the most recent searchImages call; nothing in the shown code reads it
     * back.
     */
    public int searchSource;

    /**
     * Replaced by a fresh adapter on each startSearch, so results from an earlier search are
     * dropped rather than merged.
     */
    public AlbumArtAdapter adapter = null;
    /**
     * Extra bottom padding added to the grid in updateGridLayout, so the last row can scroll clear
     * of whatever covers the bottom edge.
     */
    public int bottomInset = 0;

    /**
     * One grid entry; width and height are shown as the size label, and url is both the thumbnail
     * source and the file that gets downloaded.
     */
    public static class AlbumArtItem {
        public String url;
        public String title;
        public String source;
        public int width;
        public int height;
    }

    /**
     * Caller-supplied save target; when present it takes priority over the file derived from
     * imageKey, and it is told once the bytes are written.
     */
    public interface AlbumArtTarget {
        File getTargetFile();
        void onImageSaved(File albumArtFile);
    }

    /**
     * The two image-search services; the system properties "albumart.imagesearch.url" and
     * "albumart.imagesearch2.url", when set, replace these addresses.
     */
    public static final String IMAGE_SEARCH_URL = System.getProperty("albumart.imagesearch.url", "https://dapi.kakao.com/v2/search/image");
    public static final String IMAGE_SEARCH2_URL = System.getProperty("albumart.imagesearch2.url", "https://openapi.naver.com/v1/search/image");

    /**
     * Despite its name, this holds the "controls enabled" state set by setControlsEnabled, so true
     * means idle; the Enter key only starts a search while it is true.
     */
    public boolean loading = true;
    public boolean searchPending = false;
    /**
     * Page size sent to the sourceKakao and sourceNaver searches; searchImages resets it to 80 on
     * every call.
     */
    public int displayCount = 80;
    /**
     * Identifies the downloaded-art file for AlbumArtLoader, used both as the fallback download
     * target and by delete mode 0.
     */
    public String imageKey = null;
    public AlbumArtTarget listener = null;

    /**
     * Only the latest search request is kept, so navigateBack can cancel that one but not earlier
     * requests or thumbnail loads.
     */
    public JsonObjectRequest currentRequest;
    public RequestQueue requestQueue;
    public ArtworkMemoryCache imageCache;
    /**
     * URLs already shown for the current search, shared by all three parsers so the same image
     * from different sources appears once; startSearch replaces it.
     */
    public ItemSet<String> seenUrls;

    /**
     * Rebuilds the grid for a new term and starts the search chain; any exception is swallowed,
     * which leaves the grid in whatever state it reached.
     */
    public final void startSearch(String str) {
        try {
            final String artist = str.trim();

            // The old adapter is detached before the new one is set, so the grid never shows a mix
            // of old and new result lists.
            if (gridView.getAdapter() != null) {
                gridView.setAdapter(null);
            }

            // Column sizing needs the grid's measured width, so it runs once on the next layout
            // pass, and the listener removes itself to avoid resizing on every later layout.
            gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateGridLayout();
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            gridView.setSelector(R.drawable.browser_selector_background_normal);
            adapter = new AlbumArtAdapter(context, R.layout.albumart_downloader_grid_item);
            gridView.setAdapter(adapter);

            // A tap downloads the full URL of that cell; entries without a URL only produce the
            // "cannot download" toast.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        AlbumArtItem item = adapter.getItem(position);
                        if (item.url != null) {
                            downloadImage(item.url);
                        } else {
                            showMessage(R.string.albumartdownloader_cannot_download_msg);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            if (activity != null) {
                progressHud = ProgressHud.create(activity)
                        .setStyle(ProgressHud.Style.SPIN_INDETERMINATE).setAnimationSpeed(2)
                        .setGraceTime(500).setMinShowTime(300).setDimAmount(0.2f);
            }

            // A fresh set means a repeated search for the same term shows the same images again
            // instead of filtering them all out.
            seenUrls = new ItemSet<>();
            // Always starts at sourceDeezer, page 1; the two other sources follow through the
            // response callbacks in searchImages.
            searchImages(artist, 1, sourceDeezer);
        } catch (Exception e) {
        }
    }

    /**
     * Picks an output file, fetches the raw bytes and writes them there. If neither the listener
     * nor imageKey yields a file, it returns before any network or progress UI starts.
     */
    public final void downloadImage(String url) {
        File outputFile = null;
        if (listener != null) {
            outputFile = listener.getTargetFile();
        }
        if (outputFile == null) {
            outputFile = AlbumArtLoader.getDownloadedArtFile(context, imageKey);
        }
        if (outputFile == null) {
            return;
        }

        // initRequestQueue builds the queue only once, and navigateBack may since have stopped it,
        // so start() below is needed for the request to run.
        initRequestQueue(context);
        if (progressHud != null) {
            progressHud.show();
        }

        final File outputFileFinal = outputFile;
        ByteArrayRequest request = new ByteArrayRequest(url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                try {
                    if (progressHud != null) {
                        progressHud.dismiss();
                    }

                    // Stays false when the body is null or the write throws, and both cases fall
                    // through to the single failure toast below.
                    boolean downloaded = false;
                    if (response != null) {
                        FileOutputStream fos = null;
                        BufferedOutputStream bos = null;
                        try {
                            // The stream replaces any existing file at the target, so a new
                            // download overwrites the previous art.
                            fos = new FileOutputStream(outputFileFinal);
                            bos = new BufferedOutputStream(fos);
                            bos.write(response);
                            downloaded = true;
                        } catch (Exception e) {
                        } finally {
                            try {
                                if (bos != null) {
                                    bos.close();
                                }
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (Exception e) {
                            }
                        }

                        if (downloaded) {
                            // The listener is called before navigateBack, because
                            // navigateBack(false) sets listener to null.
                            if (listener != null) {
                                listener.onImageSaved(outputFileFinal);
                            } else {
                                // Without a listener, the app-wide album-art change notice is sent
                                // instead, so other screens reload the newly saved file.
                                MediaActions.notifyAlbumArtChanged(context);
                            }
                            // Closes the picker on success only; on failure the grid stays open so
                            // the user can pick another image.
                            navigateBack(false);
                        }
                    }

                    if (!downloaded) {
                        showMessage(R.string.albumartdownloader_cannot_download_msg);
                    }
                } catch (Exception error) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("AADown: download error: " + error.toString());
                if (progressHud != null) {
                    progressHud.dismiss();
                }
                showMessage(R.string.albumartdownloader_cannot_download_msg);
            }
        });

        requestQueue.start();
        requestQueue.add(request);
    }

    /**
     * Toggles the search button and the busy flag together; the progress overlay is only dismissed
     * when enabling, because disabling happens just before a request starts.
     */
    public final void setControlsEnabled(boolean enabled) {
        searchButton.setEnabled(enabled);
        if (progressHud != null && enabled) {
            progressHud.dismiss();
        }
        // Keeping loading equal to enabled lets the Enter handler refuse a new search while one is
        // in flight.
        loading = enabled;
    }

    /**
     * Fits as many base-size columns as the width allows, with at least two, and then shares out
     * the width left after the gaps. For example, a 100 px base becomes 130 px; a 1000 px width
     * with 8 px spacing gives 7 columns and (1000 − 48) / 7 = 136 px each.
     */
    public final int computeColumnWidth(int gridWidth, int spacing) {
        Resources r = context.getResources();
        int columnSize = r.getDimensionPixelSize(R.dimen.albumart_downloader_grid_image_size);
        if (preferences.getBoolean("show_large_albumart_downloader", true)) {
            // The compound assignment truncates back to int, so 100 × 1.3 becomes 130 and 101 ×
            // 1.3 becomes 131.
            columnSize *= 1.3;
        }
        int numColumns = (int) ((float) gridWidth / columnSize);
        numColumns = Math.max(numColumns, 2);
        // There are numColumns − 1 gaps between columns, so only that many spacings are taken off
        // before dividing.
        int columnWidth = (gridWidth - spacing * (numColumns - 1)) / numColumns;
        return columnWidth;
    }

    /**
     * Sends one search to the chosen source and wires its callbacks. sourceDeezer chains to
     * sourceKakao and sourceKakao chains to sourceNaver, whether the request succeeds or fails, so
     * one call normally runs all three in sequence.
     */
    public final void searchImages(String str, int page, int source) {
        String encoded = null;
        try {
            try {
                // The term is URL-encoded once and shared by all three URL formats; a UTF-8
                // encoder is always present in Java, so the catch does not fire in practice.
                encoded = URLEncoder.encode(str , "utf-8");
            } catch (UnsupportedEncodingException e) {
            }

            searchSource = source;
            displayCount = 80;

            if (source == sourceDeezer) {
                // This source's query is wrapped in double quotes and capped at 12 results, and it
                // ignores page and displayCount.
                String url = ImageLoader.SEARCH_URL + "?q=\"" + encoded + "\"";
                url += "&limit=12";

                // Clearing and then appending puts the term in the box with the cursor at the end;
                // the chained searches read the term back from this box.
                artistEditText.setText("");
                artistEditText.append(str);
                // An empty term sends nothing, so the chain stops here and the later sources are
                // never queried.
                if (!str.isEmpty()) {
                    setControlsEnabled(false);
                    if (progressHud != null) {
                        progressHud.show();
                    }

                    currentRequest = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject dResponse) {
                            try {
                                // A missing or empty data array leaves the grid unchanged, but the
                                // chain still goes on to the next source.
                                JSONArray dItems = dResponse.optJSONArray("data");
                                if (dItems != null && dItems.length() > 0) {
                                    parseDeezerResults(dItems);
                                }
                            } catch (Exception e) {
                            }

                            // Controls are enabled again before the chained call, which disables
                            // them at once, so the button stays briefly usable only between the
                            // two requests.
                            setControlsEnabled(true);
                            // Continue with the Kakao image search.
                            searchImages(artistEditText.getText().toString(), 1, 1);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request still moves on to the next source, so one
                            // unreachable service does not block the others.
                            Logger.error("AADown: search error: " + error.toString());
                            setControlsEnabled(true);
                            searchImages(artistEditText.getText().toString(), 1, 1);
                        }
                    });
                    initRequestQueue(context);
                    requestQueue.start();
                    requestQueue.add(currentRequest);
                }
            } else if (source == sourceNaver) {
                // Terminal source of the chain: start is the 1-based offset and display is the
                // result count, 80 by default.
                String url = IMAGE_SEARCH2_URL + "?query=" + encoded;
                url += "&start=" + page;
                url += "&display=" + displayCount;

                artistEditText.setText("");
                artistEditText.append(str);
                if (!str.isEmpty()) {
                    setControlsEnabled(false);
                    // Neither callback chains onward, so this is where the busy state finally
                    // ends.
                    currentRequest = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject nResponse) {
                            try {
                                JSONArray nItems = nResponse.optJSONArray("items");
                                if (nItems != null && nItems.length() > 0) {
                                    parseNaverResults(nItems);
                                }
                            } catch (Exception e) {
                            }

                            setControlsEnabled(true);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error("AADown: search error: " + error.toString());
                            setControlsEnabled(true);
                        }
                    }) {
                        // Volley asks getHeaders when it sends the request, so the two client
                        // headers go with every search request to this source.
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> params = new HashMap<>();
                            params.put("X-Naver-Client-Id", "YOUR_NAVER_CLIENT_ID");
                            params.put("X-Naver-Client-Secret", "YOUR_NAVER_CLIENT_SECRET");
                            return params;
                        }
                    };
                    initRequestQueue(context);
                    requestQueue.add(currentRequest);
                }
            } else { // sourceKakao
                // Here page is a page number, not an item offset, and size takes the same
                // 80-result count.
                String url = IMAGE_SEARCH_URL + "?query=" + encoded;
                url += "&page=" + page;
                url += "&size=" + displayCount;

                artistEditText.setText("");
                artistEditText.append(str);
                if (!str.isEmpty()) {
                    setControlsEnabled(false);
                    // Both outcomes continue with sourceNaver, page 1, using whatever text the box
                    // holds when the response arrives.
                    currentRequest = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject kResponse) {
                            try {
                                JSONArray kItems = kResponse.optJSONArray("documents");
                                if (kItems != null && kItems.length() > 0) {
                                    parseKakaoResults(kItems);
                                }
                            } catch (Exception e) {
                            }

                            setControlsEnabled(true);
                            // Continue with the Naver image search.
                            searchImages(artistEditText.getText().toString(), 1, 2);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error("AADown: search error: " + error.toString());
                            setControlsEnabled(true);
                            searchImages(artistEditText.getText().toString(), 1, 2);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            // Volley sends this Authorization header with each search request to
                            // this source.
                            Map params = new HashMap();
                            params.put("Authorization", "KakaoAK " + "YOUR_KAKAO_REST_API_KEY");
                            return params;
                        }
                    };
                    // The queue is started when first built, so no extra start() is made here.
                    initRequestQueue(context);
                    requestQueue.add(currentRequest);
                }
            }
        } catch (Exception e) {
            // Any unexpected failure while setting up a search re-enables the controls so the UI
            // does not stay locked.
            setControlsEnabled(true);
        }
    }

    /**
     * Wires the panel's buttons and the Enter key. The context parameter shadows the field on
     * purpose: the constructor calls this before the field is set, so the listeners must capture
     * the argument.
     */
    public final void bindListeners(Context context) {
        try {
            // If the search button is present, the clear, delete and back buttons and the text box
            // are used below without further null checks.
            if (searchButton == null) {
                return;
            }

            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The button searches even while another search is running, unlike the Enter
                    // key, which checks loading first.
                    startSearch(artistEditText.getText().toString());
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(artistEditText.getApplicationWindowToken(), 0);
                }
            });

            // Clearing the box cancels nothing and leaves the current results in place.
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    artistEditText.setText("");
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showDeleteDialog();
                }
            });

            // Passing false closes the results panel if it is showing, or otherwise tears down
            // pending network work.
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    navigateBack(false);
                }
            });

            // Consumes Enter only. A non-blank term on key-down hides the keyboard and may search.
            // A blank term shakes the box and consumes both key-down and key-up; all other keys
            // pass through.
            artistEditText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean eventHandled = false;
                    try {
                        EditText editText = (EditText) v;
                        String text = editText.getText().toString().trim();
                        // The term is trimmed before the length test, so spaces alone count as
                        // blank and lead to the shake branch.
                        if ((keyCode == KeyEvent.KEYCODE_ENTER)
                                && (text.length() >= 1) &&
                                (event.getAction() == KeyEvent.ACTION_DOWN)) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                            // A search that is still running keeps the busy flag false, so
                            // repeated Enter presses do not start more chains.
                            if (loading) {
                                startSearch(text);
                            }

                            // Puts the cursor after the last character of the current text.
                            editText.setSelection(artistEditText.getText().length());
                            eventHandled = true;
                        } else if ((keyCode == KeyEvent.KEYCODE_ENTER) && (text.length() == 0)) {
                            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
                            eventHandled = true;
                        }
                    } catch (Exception e) {
                    }

                    return eventHandled;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the panel's views and attaches their listeners. The flipper is found on the
     * activity while the rest are searched under the background view, so that view must contain
     * them.
     */
    public final void bindViews(Activity activity, int bottomInset) {
        View view = activity.findViewById(R.id.albumart_downloader_background);

        this.bottomInset = bottomInset;

        // The cast requires the layout to use JViewFlipper for this ID, or a ClassCastException is
        // thrown.
        flipper = (JViewFlipper) activity.findViewById(R.id.albumart_downloader_flipper);

        searchButton = (ImageButton) view.findViewById(R.id.albumart_downloader_search_button);
        clearButton = (ImageButton) view.findViewById(R.id.albumart_downloader_search_clear_button);
        deleteButton = (ImageButton) view.findViewById(R.id.albumart_downloader_delete_button);
        backButton = (ImageButton) view.findViewById(R.id.albumart_downloader_back_button);
        artistEditText = (EditText) view.findViewById(R.id.albumart_downloader_artist_edittext);
        gridView = (GridView) view.findViewById(R.id.list_for_albumart_downloader);

        // Runs before the constructor assigns context, which is why the activity is passed in
        // explicitly.
        bindListeners(activity);
    }

    /**
     * Child 1 of the flipper is the results panel, so this reports whether the picker is open;
     * without a flipper it reports false.
     */
    public boolean isShowingResults() {
        if (flipper == null) {
            return false;
        }

        return (flipper.getDisplayedChild() == 1);
    }

    /**
     * Views are bound first and the context and preferences afterwards; code in the listeners that
     * needs a context uses the captured activity, not these fields.
     */
    public JAlbumartDownloader(Activity activity, int bottomInset) {
        bindViews(activity, bottomInset);
        context = activity;
        this.activity = activity;
        // Mode 0 opens the app's private preference file; it supplies the large-thumbnail setting
        // used in computeColumnWidth.
        preferences = activity.getSharedPreferences(MediaActions.getPrefsName(activity), 0);
    }

    /**
     * Builds the shared request queue and the thumbnail memory cache once, under the instance
     * lock, so concurrent first calls cannot create two queues.
     */
    public final void initRequestQueue(Context context) {
        synchronized(this) {
            if (requestQueue == null) {
                // Remove leftover files from the old "volley" cache directory.
                if (FeatureFlags.isDebug()) {
                    // list() is called only after the existence check; listFiles() below returns
                    // null for a missing directory, which the null test covers.
                    File legacyCacheDir = new File(context.getCacheDir(), "volley");
                    if (legacyCacheDir.exists()) {
                        Logger.log("AADown: num disk cache files: " + legacyCacheDir.list().length);
                    }

                    File[] files = legacyCacheDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // Only plain files are removed; subdirectories and their contents are
                            // kept.
                            if (!file.isDirectory()) {
                                file.delete();
                            }
                        }
                    }
                }

                // Up to 10 MiB (10 × 1024 × 1024 bytes) of HTTP responses are cached on disk in a
                // directory of their own, apart from the old one.
                DiskBasedCache cache = new DiskBasedCache(new File(context.getCacheDir(),
                        "image_request_cache"), 10 * 1024 * 1024);
                requestQueue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
                // A 2 MiB memory cache for decoded thumbnails, keyed by image URL and read in
                // getView before any network load.
                imageCache = new ArtworkMemoryCache(false, 2 * 1024 * 1024);
                requestQueue.start();
            }
        }
    }

    /**
     * With forward, it opens the picker only from child 0 and returns whether it moved. Without
     * forward, it first closes an open picker; when the picker is already closed, it cancels the
     * latest search, stops the queue and empties the thumbnail cache.
     */
    public boolean navigateBack(boolean forward) {
        if (flipper == null) {
            return false;
        }

        if (forward) {
            // Opening while already open returns false, and showPickerWithKey then aborts without
            // searching.
            if (flipper.getDisplayedChild() == 0) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down_top_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
                flipper.showNext();
                return true;
            }
        } else {
            // The listener is dropped on every backward call, so a later download without a new
            // showPicker falls back to imageKey.
            listener = null;
            if (flipper.getDisplayedChild() == 1) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_medium));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_top_down_out));
                flipper.showPrevious();
                return true;
            } else {
                if (currentRequest != null) {
                    currentRequest.cancel();
                }
                if (requestQueue != null) {
                    // A stopped queue stays non-null, so initRequestQueue will not rebuild it;
                    // callers that call start() explicitly bring it back to life.
                    requestQueue.stop();
                }
                if (imageCache != null) {
                    imageCache.clear();
                }
            }
        }
        return false;
    }

    /**
     * Toasts a string resource through showToast, so failures in the toast are swallowed there as
     * well.
     */
    public void showMessage(int resId) {
        showToast(context.getString(resId));
    }

    public void showToast(String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Each entry can yield up to four grid items: a 500 px and a 1000 px picture of the artist and
     * of the album. The sizes are fixed values, not read from the response, and titles stay null.
     */
    public final void parseDeezerResults(JSONArray dItems) {
        try {
            List<AlbumArtItem> itemList = new ArrayList();
            for (int i = 0; i < dItems.length(); i++) {
                JSONObject item = dItems.optJSONObject(i);
                if (item != null) {
                    try {
                        JSONObject artist = item.optJSONObject("artist");
                        if (artist != null) {
                            // Duplicates are detected by the medium-size URL, while the items
                            // store the big and XL URLs taken from the same object.
                            String picture = artist.getString("picture_medium");
                            if (!TextUtils.isEmpty(picture)) {
                                // A URL containing an empty artist path segment is skipped and is
                                // not recorded in seenUrls.
                                if (!picture.contains("/images/artist//") &&
                                        !seenUrls.contains(picture)) {
                                    seenUrls.add(picture);

                                    // If picture_xl is missing, getString throws after the 500 px
                                    // item is already in itemList, so only that one item is kept.
                                    AlbumArtItem artistItem = new AlbumArtItem();
                                    artistItem.url = artist.getString("picture_big");
                                    artistItem.source = "Deezer";
                                    artistItem.width = 500;
                                    artistItem.height = 500;
                                    itemList.add(artistItem);

                                    artistItem = new AlbumArtItem();
                                    artistItem.url = artist.getString("picture_xl");
                                    artistItem.source = "Deezer";
                                    artistItem.width = 1000;
                                    artistItem.height = 1000;
                                    itemList.add(artistItem);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    // The album part has its own try block, so a failure in the artist part does
                    // not lose the album cover of the same entry.
                    try {
                        JSONObject album = item.optJSONObject("album");
                        if (album != null) {
                            String cover = album.getString("cover_medium");
                            if (!TextUtils.isEmpty(cover)) {
                                if (!cover.contains("/images/cover//") &&
                                        !seenUrls.contains(cover)) {
                                    seenUrls.add(cover);

                                    AlbumArtItem albumItem = new AlbumArtItem();
                                    albumItem.url = album.getString("cover_big");
                                    albumItem.source = "Deezer";
                                    albumItem.width = 500;
                                    albumItem.height = 500;
                                    itemList.add(albumItem);

                                    albumItem = new AlbumArtItem();
                                    albumItem.url = album.getString("cover_xl");
                                    albumItem.source = "Deezer";
                                    albumItem.width = 1000;
                                    albumItem.height = 1000;
                                    itemList.add(albumItem);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Items are added once per response and then one redraw is requested, rather than one
            // redraw per entry.
            adapter.appendItems(itemList);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Turns each document into one item with the size it reports. An entry is kept only if
     * collection, image_url, width and height all parse; a bad entry is skipped alone.
     */
    public final void parseKakaoResults(JSONArray kItems) {
        try {
            List<AlbumArtItem> itemList = new ArrayList();
            for (int i = 0; i < kItems.length(); i++) {
                // A new item is made for every index, but it is only added after all of its fields
                // are filled, so a partly parsed entry never reaches the grid.
                AlbumArtItem item = new AlbumArtItem();
                try {
                    JSONObject json = kItems.optJSONObject(i);
                    if (json != null) {
                        String url = json.optString("image_url");
                        // The URL goes into seenUrls before the other fields are read, so an entry
                        // that fails later still blocks the same URL from the next source.
                        if (url != null && !seenUrls.contains(url)) {
                            seenUrls.add(url);

                            item.title = json.getString("collection");
                            item.url = json.getString("image_url");
                            item.source = "Kakao";
                            item.width = json.getInt("width");
                            item.height = json.getInt("height");
                            itemList.add(item);
                        }
                    }
                } catch (Exception e) {
                }
            }
            adapter.appendItems(itemList);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Same rules as parseKakaoResults, but reading link, title, sizewidth and sizeheight; as the
     * last source, it can only add URLs not yet seen.
     */
    public final void parseNaverResults(JSONArray nItems) {
        try {
            List<AlbumArtItem> itemList = new ArrayList();
            for (int i = 0; i < nItems.length(); i++) {
                AlbumArtItem item = new AlbumArtItem();
                try {
                    JSONObject json = nItems.optJSONObject(i);
                    if (json != null) {
                        String url = json.optString("link");
                        if (url != null && !seenUrls.contains(url)) {
                            seenUrls.add(url);

                            item.title = json.getString("title");
                            item.url = json.getString("link");
                            item.source = "Naver";
                            item.width = json.getInt("sizewidth");
                            item.height = json.getInt("sizeheight");
                            itemList.add(item);
                        }
                    }
                } catch (Exception e) {
                }
            }
            adapter.appendItems(itemList);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Sizes the grid columns from its measured width; it runs from the one-shot layout listener,
     * when getWidth is no longer zero.
     */
    public final void updateGridLayout() {
        try {
            int gridMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.albumart_downloader_grid_spacing_size);
            // The left and right margins are taken off first, and computeColumnWidth then removes
            // the gaps between columns. For example, a 1080 px grid with a 12 px margin leaves
            // 1056 px.
            int availableWidth = gridView.getWidth() - 2 * gridMargin;
            int imageSize = computeColumnWidth(availableWidth, gridMargin);
            adapter.setImageSize(imageSize);
            gridView.setColumnWidth(imageSize);
            // The bottom inset adds to the normal margin instead of replacing it.
            gridView.setPadding(gridMargin, gridMargin, gridMargin, gridMargin + bottomInset);
            gridView.setHorizontalSpacing(gridMargin);
            // Rows are four margins apart, leaving room under each image for its size label.
            gridView.setVerticalSpacing(gridMargin * 4);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps its own list instead of ArrayAdapter's storage, which is why getItem and getCount are
     * overridden; items only grow until startSearch replaces the adapter.
     */
    public class AlbumArtAdapter extends ArrayAdapter<AlbumArtItem> {
        public List<AlbumArtItem> items = new ArrayList<AlbumArtItem>();
        /**
         * Square side of each thumbnail cell in pixels; 0 until updateGridLayout runs.
         */
        public int imageSize = 0;
        public Context context;

        public AlbumArtAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
        }

        /**
         * Does not notify observers; the parse methods call notifyDataSetChanged right after.
         */
        public final void appendItems(List<AlbumArtItem> items) {
            this.items.addAll(items);
        }

        @Override
        public AlbumArtItem getItem(int position) {
            if (items != null) {
                return items.get(position);
            }
            return null;
        }

        /**
         * A redraw is requested only on a real change, since the layout listener may report the
         * same size again.
         */
        public void setImageSize(int size) {
            if (size == imageSize) {
                return;
            }
            imageSize = size;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (items != null) {
                return items.size();
            }

            return 0;
        }

        /**
         * Reuses views through a ViewHolder. Each bind cancels the cell's previous load, then
         * shows a cached bitmap or starts a new 250×250 load that fills the same holder.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ViewHolder current;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.albumart_downloader_grid_item, parent, false);
                current = new ViewHolder();
                current.icon = (ImageView) view.findViewById(R.id.icon);
                current.progress = (ProgressBar) view.findViewById(R.id.progress);
                current.sizeText = (TextView) view.findViewById(R.id.info_size);
                current.gridItemLayout = view.findViewById(R.id.grid_item_layout);
                current.iconArea = view.findViewById(R.id.icon_area);
                view.setTag(current);
            } else {
                current = (ViewHolder) view.getTag();
            }

            // Layout params are changed only when the size differs, to avoid a relayout on every
            // bind of a reused cell.
            if (current.iconArea.getLayoutParams().width != imageSize) {
                current.iconArea.getLayoutParams().width = imageSize;
                current.iconArea.getLayoutParams().height = imageSize;
            }

            try {
                final AlbumArtItem item = getItem(position);

                // Debug builds add the source name to the size label.
                if (FeatureFlags.isDebug()) {
                    current.sizeText.setText(item.width + " x " + item.height
                            + " (" + item.source + ")");
                } else {
                    current.sizeText.setText(item.width + " x " + item.height);
                }

                // A recycled cell may still have a load running for its old position; cancelling
                // it stops a late response from painting the wrong image here.
                final BitmapRequest loadRequest = current.loadRequest;
                if (loadRequest != null) {
                    loadRequest.cancel();
                }

                // Clearing first makes the drawable test below mean "nothing was found in cache".
                current.icon.setImageDrawable(null);
                // The cache exists once initRequestQueue has run, which searchImages does before
                // any results arrive.
                if (imageCache != null) {
                    MediaCard art = imageCache.get(item.url);
                    if (art != null) {
                        current.icon.setImageBitmap(art.toBitmap());
                        current.progress.setVisibility(View.GONE);
                    }
                }

                if (current.icon.getDrawable() == null) {
                    current.progress.setVisibility(View.VISIBLE);
                    // Thumbnails are decoded at 250×250 at most, whatever size the grid cell or
                    // the source image is.
                    current.loadRequest = new BitmapRequest(item.url,
                            250, 250,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bm) {
                                    try {
                                        current.progress.setVisibility(View.GONE);
                                        current.icon.setImageBitmap(bm);

                                        Animation fadeIn = AnimationUtils.loadAnimation(
                                                getContext(), R.anim.fade_in_short);
                                        current.icon.startAnimation(fadeIn);
                                        // Stores the decoded bitmap under its URL, so scrolling
                                        // back to the cell shows it from memory without a new
                                        // request.
                                        if (imageCache != null) {
                                            imageCache.put(item.url, new MediaCard(bm, null, null, 0));
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the spinner is hidden and the cell stays blank; no retry
                            // is made.
                            Logger.error("AADown: grid download error: " + error.toString());
                            current.progress.setVisibility(View.GONE);
                        }
                    });

                    // Uses the shared queue directly, so it depends on initRequestQueue having run
                    // before.
                    requestQueue.add(current.loadRequest);
                }
            } catch (Exception e) {
            }

            return view;
        }

        /**
         * Holds one cell's views plus its in-flight load, so a rebind can cancel it.
         */
        public class ViewHolder {
            public View gridItemLayout;
            public View iconArea;
            public ImageView icon;
            public ProgressBar progress;
            public TextView sizeText;
            public BitmapRequest loadRequest;
        }
    }

    /**
     * Opens the picker with no imageKey, so a listener is required, or showPickerWithKey returns
     * false.
     */
    public boolean showPicker(String searchTerm, AlbumArtTarget listener) {
        return showPickerWithKey(searchTerm, null, listener);
    }

    /**
     * Opens the panel and starts a search for the term. It returns false if there is neither a key
     * nor a listener to name a save target, or if the panel is already open.
     */
    public boolean showPickerWithKey(String searchTerm, String key,
            AlbumArtTarget listener) {
        if (TextUtils.isEmpty(key) && listener == null) {
            return false;
        }

        // Both fields are assigned before the flip, so they hold the new values even when false is
        // returned.
        this.listener = listener;
        this.imageKey = key;
        if (!navigateBack(true)) {
            return false;
        }

        // The delete button is shown only with a key, since delete mode 0 removes the file named
        // by imageKey.
        if (!TextUtils.isEmpty(key)) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        startSearch(searchTerm);
        return true;
    }

    /**
     * Offers two delete modes in a list dialog; the cancel button does nothing beyond the dialog's
     * default dismissal.
     */
    public final void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String[] deleteModes = context.getResources()
                .getStringArray(R.array.albumart_downloader_delete_mode);
        // The array takes the resource's length but only indexes 0 and 1 are filled, so the
        // resource must have at least two entries.
        CharSequence items[] = new CharSequence[deleteModes.length];
        items[0] = MediaActions.makeMenuItem(context, deleteModes[0], R.drawable.ic_menu_delete);
        items[1] = MediaActions.makeMenuItem(context, deleteModes[1], R.drawable.ic_menu_delete_all);
        builder.setTitle(R.string.delete_item)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Mode 0 removes the file for imageKey and counts it only when the
                        // deletion succeeds. Mode 1 removes every plain file whose name starts with
                        // downloaded_ in the app's external Pictures directory.
                        int deleteCount = 0;
                        if (which == 0) {
                            final File file = AlbumArtLoader.getDownloadedArtFile(context, imageKey);
                            if (file != null && file.delete()) {
                                deleteCount++;
                            }
                        } else if (which == 1) {
                            // The external Pictures directory is listed without a null check on
                            // the directory itself.
                            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            final File[] files = dir.listFiles();
                            if (files != null) {
                                for (File file : files) {
                                    if (!file.isDirectory() && file.getName().startsWith(
                                            "downloaded_")) {
                                        file.delete();
                                        deleteCount++;
                                    }
                                }
                            }
                        }

                        // The toast and the album-art change notice happen only when the count is
                        // above zero.
                        if (deleteCount > 0) {
                            final String message = TextHelper.formatFilesDeleted(context, deleteCount);
                            showToast(message);

                            MediaActions.notifyAlbumArtChanged(context);
                        }

                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
