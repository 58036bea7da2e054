/*
 * Hosts a TCSlideView that moves an above container and a behind container, and swaps child
 * fragments into them. showLeftFragment and showRightFragment first place a fragment behind and
 * then ask the slide view to reveal it. showMidFragment stores a pending fragment and asks the
 * slide view to go back to the middle. When the slide view reports that it has reached the middle,
 * the pending fragment replaces the above one, the behind one is removed, and the listener gets
 * the previous above fragment and the new one. onCreateView must run before any show or index
 * call, because it creates tcSlideView.
 */
package com.tc.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tc.R;

public class TCSlideFragment extends Fragment implements
        TCSlideView.TCSlideViewListener {

    private TCSlideFragmentListener slideFragmentListener;
    private TCSlideView tcSlideView;
    private FrameLayout aboveView, behindView;

    /**
     * tempMidFragment holds the fragment passed to showMidFragment until showAboveFragment applies
     * it and resets it to null.
     */
    private Fragment aboveFragment, behindFragment, tempMidFragment;

    public interface TCSlideFragmentListener {

        void onMidShowFromLeft(Fragment aboveFragment, Fragment midFragment);

        void onMidShowFromRight(Fragment aboveFragment, Fragment midFragment);

        void onLeftShow(Fragment aboveFragment, Fragment leftFragment);

        void onRightShow(Fragment aboveFragment, Fragment rightFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        tcSlideView = new TCSlideView(getActivity());
        aboveView = (FrameLayout) inflater.inflate(
                R.layout.tc_slide_fragment_above_container, null);
        behindView = (FrameLayout) inflater.inflate(
                R.layout.tc_slide_fragment_behind_container, null);
        tcSlideView.setTCSlideViewListener(this);

        return tcSlideView;
    }

    public void setTCSlideFragmentListener(
            TCSlideFragmentListener tCSlideFragmentListener) {
        // Stored whether or not onCreateView has run; the callbacks read it only when a slide ends.
        slideFragmentListener = tCSlideFragmentListener;
    }

    public int getCurrentShowingIndex() {
        return tcSlideView.getCurrentShowingIndex();
    }

    public void showMidFragment(Fragment fragment) {
        // When the index is 0 the swap happens right away. Otherwise it waits for
        // onMidShowFromLeft or onMidShowFromRight.
        tempMidFragment = fragment;
        if (tcSlideView.getCurrentShowingIndex() == 0)
            showAboveFragment();
        tcSlideView.showMid(aboveView);
    }

    public void showLeftFragment(Fragment fragment, int width) {
        showBehindFragment(fragment);
        tcSlideView.showLeftView(behindView, width);
    }

    public void showRightFragment(Fragment fragment, int width) {
        showBehindFragment(fragment);
        tcSlideView.showRightView(behindView, width);
    }

    private void showAboveFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();
        // The fragment is replaced only when a pending one exists and differs from the current
        // one, so the same fragment is never re-added. A null pending fragment leaves the above
        // fragment as it is.
        if (aboveFragment != tempMidFragment && tempMidFragment != null) {
            aboveFragment = tempMidFragment;
            fragmentTransaction.replace(
                    R.id.tc_slide_fragment_above_container, aboveFragment);
        }
        if (behindFragment != null) {
            fragmentTransaction.remove(behindFragment);
        }
        // commitAllowingStateLoss does not throw if the host state has already been saved.
        // Clearing both fields afterwards keeps a later call from repeating the removal or the
        // swap.
        fragmentTransaction.commitAllowingStateLoss();
        behindFragment = null;
        tempMidFragment = null;
    }

    private void showBehindFragment(Fragment fragment) {
        // The fragment is recorded first so that the left and right callbacks and the next
        // showAboveFragment can report or remove it.
        behindFragment = fragment;
        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(R.id.tc_slide_fragment_behind_container,
                behindFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onLeftShow(View aboveView, View behindView) {
        if (slideFragmentListener != null)
            slideFragmentListener.onLeftShow(aboveFragment, behindFragment);
    }

    @Override
    public void onRightShow(View aboveView, View behindView) {
        if (slideFragmentListener != null)
            slideFragmentListener.onRightShow(aboveFragment, behindFragment);
    }

    @Override
    public void onMidShowFromLeft(View midView) {
        // The fields are captured before showAboveFragment clears them. The listener gets the old
        // above fragment and the pending one, which is null if none was set.
        Fragment aFragment = aboveFragment;
        Fragment tFragment = tempMidFragment;
        showAboveFragment();
        if (slideFragmentListener != null)
            slideFragmentListener.onMidShowFromLeft(aFragment, tFragment);
    }

    @Override
    public void onMidShowFromRight(View midView) {
        // Same capture-then-swap order as the left case.
        Fragment aFragment = aboveFragment;
        Fragment tFragment = tempMidFragment;
        showAboveFragment();
        if (slideFragmentListener != null)
            slideFragmentListener.onMidShowFromRight(aFragment, tFragment);
    }
}
