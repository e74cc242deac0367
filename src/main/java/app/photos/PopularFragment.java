/*
 * Runs a paged photo feed tab: it fetches JSON pages with Volley, parses them into PendingItem
 * objects in a list shared with PhotoAdapter, and switches between list, empty, progress and error
 * views. The first load starts when the tab becomes visible with an empty list, later pages come
 * from the endless scroll listener, and a swipe refresh fetches page 1 again and prepends only
 * photos not already shown. Every request goes through loadPage, whose success path is
 * onPageLoaded and failure path onLoadError; loadPage does nothing until onCreateView has inflated
 * the views.
 */
package app.photos;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.palette.model.PendingItem;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;

import com.android.volley.NoConnectionError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import app.palette.util.EndlessScrollListener;
import app.palette.util.PaletteUtils;

public class PopularFragment extends Fragment {
    /**
     * Page number used for non-reload requests; set to the scroll listener's page plus one before
     * each load-more.
     */
    private int currentPage = 1;
    private PhotoAdapter photoAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Same list object as the adapter's, so every change here must be followed by an adapter
     * notify call.
     */
    private ArrayList<PendingItem> photos = new ArrayList<>();
    /**
     * Reload buffer of newly seen photos, cleared at the start of each reload response.
     */
    private ArrayList<PendingItem> newPhotos = new ArrayList<>();


    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private MaterialProgressBar progressBar;
    private TextView emptyView;

    private LinearLayout errorView;
    private Button retryButton;
    private TextView errorText;
    private EndlessScrollListener scrollListener;


    private void updateEmptyView() {
        if (photos.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Errors are shown only while nothing has loaded; with photos on screen a failed page or
     * reload leaves the list as it is.
     */
    private void showError(String errorMessage) {
        if (photos.size() == 0) {
            errorText.setText(errorMessage);
            recyclerView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void loadPage(final int offset, final boolean isReload) {
        // Views are set in onCreateView, so a call before that, such as an early
        // setUserVisibleHint, returns without loading.
        if (refreshLayout == null) {
            return;
        }

        // The first page uses the centered progress bar rather than the swipe spinner.
        if (currentPage <= 1 && !isReload) {
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        // A reload always fetches page 1, and other loads fetch currentPage. The URL is
        // feedUrl + page number + ".json".
        JsonArrayRequest request = new JsonArrayRequest(isReload ? strings.ConstantStrings.feedUrl + "1" + ".json" : strings.ConstantStrings.feedUrl + currentPage + ".json",
                (JSONArray response) -> onPageLoaded(isReload, offset, response)
                , error -> onLoadError(error));
        PaletteApplication.getInstance().addToRequestQueue(request);
    }

    private void onPageLoaded(boolean isReload, int offset, JSONArray response) {
        Log.d("PopularFragment", response.toString());

        // Undoes what showError set: hides the error view and shows the list it made INVISIBLE.
        if (errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
        if (recyclerView.getVisibility() == View.INVISIBLE) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);

        // On reload, the current list is serialized so already shown photos can be skipped
        String shownPhotosJson = null;
        if (isReload) {
            newPhotos.clear();
            shownPhotosJson = new com.google.gson.Gson().toJson(photos);
        }

        for (int i = 0; i < response.length(); i++) {

            try {
                // Any missing key or wrong type throws JSONException, which skips just that item
                // and keeps the rest of the page.
                JSONObject data = response.getJSONObject(i);
                JSONObject user = data.getJSONObject("user");
                JSONObject userLinks = user.getJSONObject("links");
                JSONObject urls = data.getJSONObject("urls");
                PendingItem item = new PendingItem();

                item.setId(data.getString("id"));
                item.setAuthor(user.getString("name"));
                item.setCreatedAt(data.getString("created_at"));
                item.setColor(data.getString("color"));
                item.setAuthorPage(userLinks.getString("html"));
                item.setWidth(data.getInt("width"));
                item.setHeight(data.getInt("height"));
                item.setAspectRatio((float) item.getWidth() / item.getHeight());
                item.setSmallUrl(urls.getString("small"));
                item.setRegularUrl(urls.getString("regular"));
                item.setFullUrl(urls.getString("full"));

                // On reload an item counts as shown if its id occurs anywhere in the serialized
                // JSON of the current list; only the others go to newPhotos.
                if (!isReload) {

                    photos.add(item);
                } else if (!shownPhotosJson.contains(item.getId())) {
                    newPhotos.add(item);
                }
            } catch (JSONException e) {
                // Do nothing
            }
        }

        // The first page redraws everything. A further page announces only the appended range:
        // offset 30 and a list now of 60 give 30 inserts from position 30. A reload reverses
        // newPhotos, puts them at the top, announces that many inserts at 0 and scrolls up, so
        // with new items A then B in the response the list begins B, A.
        if (currentPage <= 1 && !isReload) {
            photoAdapter.notifyDataSetChanged();
        } else if (!isReload) {
            photoAdapter.notifyItemRangeInserted(offset, photos.size() - offset);
        } else {
            Collections.reverse(newPhotos);
            photos.addAll(0, newPhotos);
            refreshLayout.setRefreshing(false);
            photoAdapter.notifyItemRangeInserted(0, newPhotos.size());
            recyclerView.smoothScrollToPosition(0);
        }
        // The backup and empty-state check run after every successful response, even one that
        // added nothing.
        PaletteUtils.setFavouriteImagesBackup(photos);
        updateEmptyView();
    }

    private void onLoadError(VolleyError error) {
        refreshLayout.setRefreshing(false);

        progressBar.setVisibility(View.GONE);

        // NoConnectionError is tested before NetworkError, which it extends in Volley.
        // AuthFailureError and other NetworkErrors keep this default text, ParseError and
        // TimeoutError get their own, and any other type leaves the message null.
        String errorMessage = "Cannot connect to Internet...Please check your connection!";
        if (error instanceof NoConnectionError) {
            errorMessage = getString(R.string.no_connection);
        } else if (error instanceof ServerError) {
            errorMessage = "The server could not be found. Please try again after some time!!";
        } else if (!(error instanceof com.android.volley.AuthFailureError)) {
            if (error instanceof ParseError) {
                errorMessage = "Parsing error! Please try again after some time!!";
            } else if (!(error instanceof NetworkError)) {
                errorMessage = error instanceof TimeoutError ? "Connection TimeOut! Please check your internet connection." : null;
            }
        }

        showError(errorMessage);
    }

    /**
     * With an empty list a swipe acts as a first load with offset 0; otherwise it is a reload of
     * page 1.
     */
    private void reload() {
        loadPage(photos.size(), photos.size() != 0);
    }

    private void onRetryClicked(View v) {
        errorView.setVisibility(View.GONE);
        // With isReload false, the centered progress bar shows again while currentPage is still 1
        // or less.
        loadPage(photos.size(), false);
    }

    public PopularFragment() {
        Log.d("PopularFragment", "PopularFragment: ");

    }

    @Override
    public void onStop() {
        super.onStop();
        PaletteApplication.getInstance().cancelPendingRequests();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter gets this fragment's own photos list, so the mutations in onPageLoaded
        // appear once its notify calls run.
        photoAdapter = new PhotoAdapter(getContext(), photos);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(photoAdapter);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The total item count becomes the insert offset that onPageLoaded uses for its
                // range notification.
                currentPage = page + 1;
                loadPage(totalItemsCount, false);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout.setOnRefreshListener(this::reload);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popular, container, false);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressViewOffset(false, 0, ui.DimensionUtils.dpToPx(getContext(), 48.0F));
        refreshLayout.setColorSchemeResources(R.color.app_bar_bg_color3, R.color.app_bar_bg_color7, R.color.app_bar_bg_color5);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyView = view.findViewById(R.id.empty_view_top);
        errorView = view.findViewById(R.id.error_view);
        errorText = view.findViewById(R.id.error_text);

        retryButton = view.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(v -> onRetryClicked(v));
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only when the tab becomes visible with nothing loaded, so returning to a filled
        // tab does not refetch.
        if (isVisibleToUser) {
            if (photos.size() == 0) {
                loadPage(photos.size(), false);
            }
        }
    }

}
