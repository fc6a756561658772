/*
 * Loads creations page by page inside a plain ListView, for a normal list in one category, with no
 * fragment involved. initiate must run once the view sits in a RelativeLayout, because it casts
 * getParent to one and adds the loading view there rather than as a list footer; it also sets up
 * the shared ImageLoader, the adapter and the listeners. onScroll posts mAddItemsRunnable to add
 * ten items near the end, and onStop and onStart cancel and re-post that page. A tapped row opens
 * a CreationDetailFragment for its creation.
 */
package com.lormebex.creationsharefree;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CreationsListView extends ListView implements AbsListView.OnScrollListener
{
    private MainActivity mainActivity;

    private CreationAdapter mAdapter;
    private ImageLoader imageLoader;

    private View view;
    private View mFooterView;

    private Handler mHandler;

    private int category = -1;

    private final int AUTOLOAD_THRESHOLD = 4;
    private final int MAXIMUM_ITEMS = 256;

    private boolean mIsLoading = false;
    private boolean mMoreDataAvailable = true;
    private boolean mWasLoading = false;
    private boolean isOnDevice = false;

    public CreationsListView(Context context)
    {
        super(context);
    }

    public CreationsListView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public CreationsListView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
    }


    /**
     * Must be called before any scrolling, since onScroll reads mAdapter and mHandler, which are
     * set here.
     */
    public void initiate(MainActivity mainActivity, int category)
    {
        this.mainActivity = mainActivity;

        setCategory(category);

        Context context = this.mainActivity.getApplicationContext();

        // Images are cached in memory only, not on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(false).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions).build();

        // The loader is a process-wide singleton; if something already initialised it, this
        // configuration is not applied.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited())
        {
            imageLoader.init(config);
        }

        // Bound to the thread that calls initiate, which runs every posted page on that thread.
        mHandler = new Handler();

        // Built with no fragment or user key, so the adapter has no fragment to report to.
        mAdapter = new CreationAdapter(this.mainActivity, null, null, R.layout.creation_list_item, Categories.VIEW_CREATIONS_TYPE_NORMAL, getCategory(), null);
        mAdapter.setImageLoader(imageLoader);
        setAdapter(mAdapter);

        mFooterView = LayoutInflater.from(context).inflate(R.layout.loading_view, null);

        // Throws ClassCastException unless the parent is a RelativeLayout, and
        // NullPointerException if the view has no parent yet.
        RelativeLayout parentLayout = (RelativeLayout) getParent();
        parentLayout.addView(mFooterView);

        setOnScrollListener(this);
        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                Creation creation = (Creation) parent.getItemAtPosition(position);
                CreationDetailFragment creationDetailFragment = new CreationDetailFragment(creation);
                Bundle arguments = new Bundle();
                // Passes the creation as JSON arguments, which the framework keeps if it recreates
                // the detail fragment, unlike the constructor argument.
                arguments.putString("JSON", creation.toJSONString());
                creationDetailFragment.setArguments(arguments);
                CreationsListView.this.mainActivity.displayFragment(creationDetailFragment, true);
            }
        });
        // mWasLoading is still false on the first call, so this posts nothing.
        onStart();
    }

    public void setCategory(int category)
    {
        this.category = category;
        // Unlike the fragment, this derives on-device status from the category id, not from a list
        // type.
        isOnDevice = this.category == Categories.category_on_device.id;
    }

    public int getCategory()
    {
        return category;
    }

    /**
     * Clears mIsLoading right after asking for ten items, so the next onScroll relies on the
     * adapter's flag to wait for the load.
     */
    private Runnable mAddItemsRunnable = new Runnable()
    {
        public void run()
        {
            mAdapter.addMoreItems(10);
            mIsLoading = false;
        }
    };

    public void removeLoadingFooter()
    {
        // The loading view sits in the parent layout, where initiate added it, and is hidden as
        // the fragment hides its footers.
        mFooterView.setVisibility(View.GONE);
    }

    protected void fillGap(boolean down)
    {
        throw new AbstractMethodError();
    }

    protected int findMotionRow(int y)
    {
        throw new AbstractMethodError();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // As in the fragment, paging waits while the adapter loads, and stops at MAXIMUM_ITEMS or
        // once every available creation is loaded; else each empty page would ask for the next.
        if (!mIsLoading && !mAdapter.isLoading() && mMoreDataAvailable)
        {
            if (totalItemCount >= MAXIMUM_ITEMS || mAdapter.getCount() >= mAdapter.getNumCreationsAvailable())
            {
                mMoreDataAvailable = false;
                removeLoadingFooter();
            }
            else if (totalItemCount - AUTOLOAD_THRESHOLD <= (firstVisibleItem + visibleItemCount))
            {
                mIsLoading = true;
                // Posted rather than run now, so onStop can still cancel it.
                mHandler.post(mAddItemsRunnable);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    public void onStart()
    {
        if (mWasLoading)
        {
            mWasLoading = false;
            mIsLoading = true;
            mHandler.post(mAddItemsRunnable);
        }
    }

    /**
     * Meant to pair with onStart; whoever owns the view has to call both, since ListView has no
     * such lifecycle.
     */
    public void onStop()
    {
        mHandler.removeCallbacks(mAddItemsRunnable);
        mWasLoading = mIsLoading;
        mIsLoading = false;
    }

    /**
     * Returns the adapter set up in initiate, or null before that.
     */
    public ListAdapter getAdapter()
    {
        return mAdapter;
    }

    public void setSelection(int position)
    {
    }

    protected void setSelectionInt(int selectionInt)
    {
        throw new AbstractMethodError();
    }
}
