/*
 * Base fragment that records analytics page start and end under the concrete class's simple name,
 * and that joins the RefreshHandlerUtils singleton's listener set while alive. It registers itself
 * on every resume and unregisters only on destroy. It also keeps a refreshing flag for
 * IRefreshListener and notes whether its view has been created.
 */
package com.brivorix.miao.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVAnalytics;
import com.brivorix.miao.interfaces.IRefreshListener;
import com.brivorix.miao.util.RefreshHandlerUtils;

public class BaseFragment extends Fragment implements IRefreshListener {
    protected boolean viewCreated = false;
    MainWorkActivity activity = null;
    protected boolean refreshing = false;


    /**
     * Empty, so unlike the base activities this does not clear refreshing; subclasses must reset
     * it themselves.
     */
    @Override
    public void onRefresh(Message message) {
    }

    @Override
    public boolean isRefreshable() {
        return refreshing;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainWorkActivity.
        activity = (MainWorkActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag is set before the view is built and is never reset here.
        viewCreated = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        AVAnalytics.onFragmentEnd(getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume but removal happens only in onDestroy, so the
        // fragment stays a listener while paused or stopped.
        RefreshHandlerUtils.getInstance().addListener(this);

        AVAnalytics.onFragmentStart(getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RefreshHandlerUtils.getInstance().removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
