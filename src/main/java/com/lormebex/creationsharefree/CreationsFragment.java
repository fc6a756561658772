/*
 * Shows a list of creations that grows as the user scrolls, with one footer row that shows a
 * loading, failed-loading or no-creations view. onAttach captures the MainActivity, onCreate
 * restores type, category and user key, and onActivityCreated builds a CreationAdapter once and
 * hands it this fragment. onLoaded, onLoadingFailed and onNoCreations update the footer and the
 * flags when a load ends. onScroll asks the adapter for up to ten more items as the view nears the
 * end, and only when mMoreDataAvailable and mLoadingFailed allow it. onStop cancels a pending page
 * and onStart posts it again.
 */
package com.lormebex.creationsharefree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CreationsFragment extends ListFragment implements AbsListView.OnScrollListener, View.OnClickListener
{
    private Context context;
    private MainActivity mainActivity;
    private CreationAdapter mAdapter;
    private ImageLoader imageLoader;

    private View mFooterView;
    private View mFailedLoadingFooterView;
    private View mNoCreationsFooterView;
    private LinearLayout mFooterLayout;

    private ViewCreationsFragment viewCreationsFragment;

    /**
     * Compared with the Categories VIEW_CREATIONS_TYPE constants to mark search and on-device
     * lists, and passed on to the adapter.
     */
    private int type;
    private String userKey;
    /**
     * Stays -1 until setCategory runs; onCreate restores a saved value and falls back to
     * category_other's id when none was saved.
     */
    private int category = -1;

    private Handler mHandler;

    /**
     * Distance from the end at which onScroll loads more. With 20 rows, it loads once the first
     * visible index plus the visible count reaches 16.
     */
    private final int AUTOLOAD_THRESHOLD = 4;
    /**
     * Cap on totalItemCount, footer row included; once reached, paging stops until
     * addLoadingFooter sets mMoreDataAvailable again.
     */
    private final int MAXIMUM_ITEMS = 256;

    private boolean mIsLoading = false;
    private boolean mMoreDataAvailable = true;
    /**
     * Filled by onStop from mIsLoading, so that onStart knows to post the interrupted page again.
     */
    private boolean mWasLoading = false;
    /**
     * Set by onLoadingFailed; while true, onScroll loads nothing.
     */
    private boolean mLoadingFailed = false;
    /**
     * Only setCategory derives this from type, so it stays false until setCategory has run, even
     * for an on-device list.
     */
    private boolean isOnDevice = false;
    private boolean contentViewCreated = false;

    private boolean isSearch = false;

    /**
     * Kept so that a query given before onActivityCreated still reaches the adapter once that
     * method builds it.
     */
    private String searchQuery;

    public CreationsFragment()
    {

    }

    /**
     * The framework recreates fragments with the no-arg constructor, so type, category and user
     * key come back only through the state saved in onSaveInstanceState, and the tabs' fragment
     * as the parent fragment.
     */
    public CreationsFragment(int type)
    {
        this.type = type;
    }

    public CreationsFragment(ViewCreationsFragment viewCreationsFragment, int type)
    {
        this.viewCreationsFragment = viewCreationsFragment;
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null)
        {
            // Falls back to 0 when the bundle has no saved type.
            type = savedInstanceState.getInt("type", 0);
            setCategory(savedInstanceState.getInt("category", Categories.category_other.id));
            setUserKey(savedInstanceState.getString("userKey"));
            // The tabs hold the sort order; a search list has no parent, which leaves this null.
            viewCreationsFragment = (ViewCreationsFragment) getParentFragment();
        }

        // Checked after the restore, so a recreated fragment is flagged as a search list too.
        if(type == Categories.VIEW_CREATIONS_TYPE_SEARCH)
        {
            isSearch = true;
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) activity;
        context = mainActivity;
    }

    @Override
    @SuppressLint("InflateParams")
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        imageLoader = mainActivity.getImageLoader();
        // The adapter, handler and the three footers are built once per instance; the list view is
        // new each time the view is made (e.g. after Back), so each one gets a footer row of its
        // own.
        if(mAdapter == null)
        {
            mHandler = new Handler();
            mAdapter = new CreationAdapter(mainActivity, viewCreationsFragment, this, R.layout.creation_list_item, type, getCategory(), getUserKey());
            mAdapter.setImageLoader(imageLoader);
            if(isSearch)
            {
                if(searchQuery != null)
                {
                    mAdapter.search(searchQuery);
                }
            }

            // Inflated with no parent; they are added to the footer layout below.
            mFooterView = LayoutInflater.from(context).inflate(R.layout.loading_view, null);
            mFailedLoadingFooterView = LayoutInflater.from(context).inflate(R.layout.failed_loading_view, null);
            LinearLayout tryAgainLayout = (LinearLayout) mFailedLoadingFooterView.findViewById(R.id.tryAgainLayout);
            tryAgainLayout.setOnClickListener(this);
            mNoCreationsFooterView = LayoutInflater.from(context).inflate(R.layout.no_creations_view, null);
            LinearLayout uploadButtonLayout = (LinearLayout) mNoCreationsFooterView.findViewById(R.id.uploadButtonLayout);
            uploadButtonLayout.setOnClickListener(this);

            mFooterView.setVisibility(View.GONE);
            mFailedLoadingFooterView.setVisibility(View.GONE);
            mNoCreationsFooterView.setVisibility(View.GONE);

            setListAdapter(mAdapter);

            contentViewCreated = true;
            // Lists that are not on the device start with the loading footer shown while more data
            // may come.
            if(!isOnDevice && mMoreDataAvailable)
            {
                addLoadingFooter();
            }
        }
        else
        {
            // The footers keep their visibility and move from the old list's row to the new one.
            mFooterLayout.removeAllViews();
        }

        // A new wrapper is made on each call and added as the footer of the current list view.
        mFooterLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.footer_layout, null);
        mFooterLayout.addView(mFooterView);
        mFooterLayout.addView(mFailedLoadingFooterView);
        mFooterLayout.addView(mNoCreationsFooterView);
        getListView().addFooterView(mFooterLayout);

        mainActivity.addCreationRefreshListener(mAdapter);

        // Turns off the row dividers.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        outState.putInt("category", getCategory());
        outState.putString("userKey", getUserKey());
    }

    public void setCategory(int category)
    {
        this.category = category;
        isOnDevice = type == Categories.VIEW_CREATIONS_TYPE_ON_DEVICE;
    }

    public int getCategory()
    {
        return category;
    }

    public void setUserKey(String userKey)
    {
        this.userKey = userKey;
    }

    public String getUserKey()
    {
        return userKey;
    }

    public int getType()
    {
        return type;
    }

    public boolean isSearch()
    {
        return isSearch;
    }

    /**
     * Forwards the query at once if the adapter exists; otherwise onActivityCreated forwards it
     * for search lists.
     */
    public void search(String searchQuery)
    {
        this.searchQuery = searchQuery;
        if(mAdapter != null)
        {
            mAdapter.search(searchQuery);
        }
    }

    public String getSearchQuery() { return searchQuery; }

    public void refresh()
    {
        // A refresh loads anew, so an earlier failure no longer blocks paging.
        mLoadingFailed = false;
        // mAdapter is null before onActivityCreated, so this falls back to whatever adapter the
        // list already holds.
        if(mAdapter != null)
        {
            mAdapter.refresh();
        }
        else
        {
            ListAdapter adapter = getListAdapter();
            if(adapter instanceof CreationAdapter)
            {
                ((CreationAdapter) adapter).refresh();
            }
        }
    }

    /**
     * Posted only by onStart. It asks for ten items and clears mIsLoading without waiting for the
     * load to end.
     */
    private Runnable mAddItemsRunnable = new Runnable() {
        public void run() {
            mAdapter.addMoreItems(10);
            mIsLoading= false;
        }
    };

    public void removeLoadingFooter()
    {
        if(mFooterView != null)
        {
            mFooterView.setVisibility(View.GONE);
        }
    }

    public void removeFailedLoadingFooter()
    {
        if(mFailedLoadingFooterView != null)
        {
            mFailedLoadingFooterView.setVisibility(View.GONE);
        }
    }

    public void removeNoCreationsFooter()
    {
        if(mNoCreationsFooterView != null)
        {
            mNoCreationsFooterView.setVisibility(View.GONE);
        }
    }

    /**
     * Each helper checks for null, so this does nothing before onActivityCreated has built the
     * footers.
     */
    public void removeAllFooters()
    {
        removeLoadingFooter();
        removeFailedLoadingFooter();
        removeNoCreationsFooter();
    }

    public void addLoadingFooter()
    {
        // A load is starting, so the rows may go on past those loaded.
        mMoreDataAvailable = true;
        // Hides the other footers first so that only one footer shows at a time.
        removeAllFooters();
        if(mFooterView != null)
        {
            mFooterView.setVisibility(View.VISIBLE);
        }
    }

    public void addFailedLoadingFooter()
    {
        removeAllFooters();
        if(mFailedLoadingFooterView != null)
        {
            mFailedLoadingFooterView.setVisibility(View.VISIBLE);
        }
    }

    public void addNoCreationsFooter()
    {
        removeAllFooters();
        if(mNoCreationsFooterView != null)
        {
            mNoCreationsFooterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the in-flight flag and shows the try-again footer.
     */
    public void onLoadingFailed()
    {
        mIsLoading = false;
        mLoadingFailed = true;
        addFailedLoadingFooter();
    }

    /**
     * Leaves mLoadingFailed and mMoreDataAvailable as they were, so a later scroll may still ask
     * for more.
     */
    public void onNoCreations()
    {
        mIsLoading = false;
        addNoCreationsFooter();
    }

    /**
     * A page came in, so onStop has no load left for onStart to resume.
     */
    public void onLoaded()
    {
        mIsLoading = false;
        removeLoadingFooter();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Creation creation = (Creation) l.getItemAtPosition(position);
        // The footer row holds no creation, so a tap on it opens nothing.
        if(creation != null)
        {
            mainActivity.viewCreation(creation);
        }
    }

    public void retryLoading()
    {
        Log.d("CREATION SHARE", "Retrying Loading");
        // Goes ahead when nothing is loading or when the last load failed, so a failed load can
        // always be retried.
        if(!mIsLoading || mLoadingFailed)
        {
            mLoadingFailed = false;
            mIsLoading = true;
            if(!isOnDevice)
            {
                addLoadingFooter();
            }
            // Needs the adapter built in onActivityCreated; the try-again row that calls this
            // exists only after that method.
            mAdapter.retryLoading();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Uses the adapter's own loading flag to tell whether a page is in flight; a failed load
        // blocks further paging until retryLoading or refresh clears mLoadingFailed.
        if(!isOnDevice && !mAdapter.isLoading() && mMoreDataAvailable && !mLoadingFailed)
        {
            // totalItemCount includes the footer row, so the loaded rows are compared with the
            // keys. Once either limit is reached, paging stops until a new load (the keys again
            // after a sort or refresh) shows the loading footer.
            if(totalItemCount >= MAXIMUM_ITEMS || mAdapter.getCount() >= mAdapter.getNumCreationsAvailable())
            {
                mMoreDataAvailable = false;
                removeLoadingFooter();
            }
            else if (totalItemCount - AUTOLOAD_THRESHOLD <= (firstVisibleItem + visibleItemCount))
            {
                // Recorded here for onStop and retryLoading; the guard above reads the adapter's
                // own flag instead.
                mIsLoading = true;
                if(!isOnDevice && mMoreDataAvailable)
                {
                    addLoadingFooter();
                }
                // Asks for what is left, up to ten. With 25 available and 20 loaded it asks for 5;
                // with 100 available and 20 loaded it asks for 10.
                int numItems = mAdapter.getNumCreationsAvailable() - mAdapter.getCount();
                if(numItems > 10)
                {
                    numItems = 10;
                }
                mAdapter.addMoreItems(numItems);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onStart()
    {
        super.onStart();
        // Resumes a page that onStop cut off, using the runnable's fixed count of ten.
        if (mWasLoading)
        {
            mWasLoading = false;
            mIsLoading = true;
            mHandler.post(mAddItemsRunnable);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Drops a page that has not run yet and remembers whether one was in flight, so onStart
        // can post it again.
        mHandler.removeCallbacks(mAddItemsRunnable);
        mWasLoading = mIsLoading;
        mIsLoading = false;
    }

    @Override
    public void onClick(View v)
    {
        // Routes taps from the try-again row and the upload row of the footers.
        switch(v.getId())
        {
            case R.id.tryAgainLayout:
                retryLoading();
                break;
            case R.id.uploadButtonLayout:
                if(mainActivity != null)
                {
                    // 3 is the upload screen
                    mainActivity.displayView(3, true);
                }
                break;
        }
    }
}
