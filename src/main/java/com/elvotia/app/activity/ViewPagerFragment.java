package com.elvotia.app.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elvotia.app.model.PSPage;

/**
 * One page of ViewPagerActivity: the page's result image, fitted to the screen and zoomable. The
 * page is kept in the arguments, so a fragment the pager restores still knows it.
 */
public class ViewPagerFragment extends Fragment {

    private static final String ARG_PAGE = "page";

    /**
     * Must be called before the fragment is added.
     */
    public void setPage(PSPage page) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAGE, page);
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(inflater.getContext());
        PSPage page = requireArguments().getParcelable(ARG_PAGE);
        // The file is read each time the view is made, so a rotated result shows after the pager
        // rebuilds its fragments.
        imageView.setImage(ImageSource.uri(Uri.fromFile(page.absoluteResultImagePath())));
        return imageView;
    }
}
