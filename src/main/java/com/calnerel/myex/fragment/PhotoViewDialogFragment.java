/*
 * Shows a dialog with a swipeable pager of photo pages loaded from a local file path. showDialog
 * puts a Params object into the fragment arguments, and onCreate reads it back and takes the
 * shared image loader. onViewCreated builds every page up front and starts one load per page. It
 * then hands the finished views to an adapter that only adds and removes them. The dialog closes
 * from the back button view and whenever it is paused.
 */
package com.calnerel.myex.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnerel.myex.R;
import com.calnerel.myex.view.kToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewDialogFragment extends DialogFragment {
    private static final String EXTRA_PARAMS = "EXTRA_PARAMS";

    /**
     * Builds the dialog with its params and shows it on the activity's support fragment manager,
     * with no tag.
     */
    public static void showDialog(ActionBarActivity activity, Params params) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        PhotoViewDialogFragment.newInstance(params).show(fragmentManager, null);
    }

    private Params params;

    /**
     * Params travel in the arguments bundle, which the framework keeps when it recreates the
     * fragment; the no-title photo_view_dialog style is set here, before show.
     */
    private static DialogFragment newInstance(Params params) {
        PhotoViewDialogFragment dialog = new PhotoViewDialogFragment();
        Bundle data = new Bundle();
        data.putSerializable(EXTRA_PARAMS, params);
        dialog.setArguments(data);

        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.photo_view_dialog);

        return dialog;
    }

    private ImageLoader imageLoader;

    /**
     * Empty paths and failed loads fall back to the no_photo image; RGB_565 stores two bytes per
     * pixel instead of four, which keeps decoded bitmaps smaller.
     */
    private DisplayImageOptions defaultAvatarOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.no_photo)
            .showImageOnFail(R.drawable.no_photo)
            .resetViewBeforeLoading(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();

    private ViewPager vpPhotoPager;
    private View llBackBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this argument params stays null, and onViewCreated reads params.imagePath, so
        // the dialog has to be created through showDialog.
        if (getArguments() != null && getArguments().containsKey(EXTRA_PARAMS)) {
            params = (Params) getArguments().getSerializable(EXTRA_PARAMS);
        }
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_photoview, container, false);

        llBackBtn = view.findViewById(R.id.ll_backBtn);
        llBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        vpPhotoPager = (ViewPager) view.findViewById(R.id.vp_photoPager);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<View> pages = new ArrayList<View>();
        // Ten pages are built, and each one loads the same params.imagePath into its own view.
        int count = 10;
        for (int p = 0; p < count; p++) {

            View page = View.inflate(getActivity(), R.layout.fragment_single_photoview, null);
            final ImageView pvPhotoView = (ImageView) page.findViewById(R.id.pv_photoView);
            final View rlProgressBar = page.findViewById(R.id.rl_progressBar);
            final View pbProgressBar = page.findViewById(R.id.pb_progressBar);
            final TextView tvProgressTextInfo = (TextView) page.findViewById(R.id.tv_progressTextInfo);

            // The overlay is visible from the start. It stays visible on failure to carry the
            // error text; on success it is hidden.
            rlProgressBar.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(params.imagePath)) {
                imageLoader.displayImage("file://" + params.imagePath, pvPhotoView, defaultAvatarOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        // Callbacks can arrive after the dialog has gone, so each one changes the
                        // views only while the fragment is still added.
                        if (isAdded()) {
                            rlProgressBar.setVisibility(View.VISIBLE);
                            pbProgressBar.setVisibility(View.VISIBLE);
                            tvProgressTextInfo.setText(R.string.loading);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        if (isAdded() && getActivity() != null) {
                            kToast.makeText(getActivity(), R.string.errorImageLoadError, Toast.LENGTH_SHORT).show();
                            // Failure and cancellation both show a toast, hide the spinner and
                            // leave the overlay up with the error text.
                            rlProgressBar.setVisibility(View.VISIBLE);
                            pbProgressBar.setVisibility(View.GONE);
                            tvProgressTextInfo.setText(R.string.errorImageLoadError);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (isAdded() && rlProgressBar != null) {
                            pbProgressBar.setVisibility(View.GONE);
                            rlProgressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        if (isAdded() && getActivity() != null) {
                            kToast.makeText(getActivity(), R.string.errorImageLoadError, Toast.LENGTH_SHORT).show();
                            rlProgressBar.setVisibility(View.VISIBLE);
                            pbProgressBar.setVisibility(View.GONE);
                            tvProgressTextInfo.setText(R.string.errorImageLoadError);
                        }
                    }
                });
            } else {
                // With an empty path no load is attempted, and the error is shown straight away,
                // the toast once for all pages.
                if (isAdded() && getActivity() != null) {
                    if (p == 0) {
                        kToast.makeText(getActivity(), R.string.errorImageLoadError, Toast.LENGTH_SHORT).show();
                    }
                    rlProgressBar.setVisibility(View.VISIBLE);
                    pbProgressBar.setVisibility(View.GONE);
                    tvProgressTextInfo.setText(R.string.errorImageLoadError);
                }
            }
            pages.add(page);
        }
        PhotoViewAdapter pagerAdapter = new PhotoViewAdapter(pages);
        vpPhotoPager.setAdapter(pagerAdapter);

        // Opens on the first page.
        vpPhotoPager.setCurrentItem(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing dismisses the dialog, so it does not outlive leaving the screen or a
        // configuration change.
        dismiss();
    }

    /**
     * Serializable so it can go into the arguments bundle; an empty imagePath shows the error on
     * every page.
     */
    public static class Params implements Serializable {
        String imagePath = "";
    }

    /**
     * Pager adapter over views that already exist; it never inflates or rebuilds a page.
     */
    private class PhotoViewAdapter extends PagerAdapter {

        List<View> pages = null;

        public PhotoViewAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Puts the prebuilt view into the pager and returns that view as the page key.
            View v = pages.get(position);
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Because the key is the view itself, a page matches only its own view.
            return view.equals(object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returns null, so the pager saves no adapter state, and restoreState has nothing to
         * restore.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
