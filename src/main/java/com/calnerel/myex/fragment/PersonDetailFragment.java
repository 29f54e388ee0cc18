/*
 * Shows one person's record and lets the user edit it in place, together with that person's photo
 * gallery and the newest diary entries. A single LoaderCallbacks object serves three cursor
 * loaders: the person query, once finished, restarts the gallery and diary queries. The action bar
 * button switches editMode. In edit mode, taps on fields open EditInfoDialogFragment, whose
 * answers come back through EditInfoReceiver and are written into the shared person object before
 * the views are redrawn. Picked images go through the system picker, an optional crop step or
 * MultiPhotoSelectActivity. They are then handed to ImageCopyIntentService, which reports progress
 * back through a ResultReceiver.
 */
package com.calnerel.myex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnerel.myex.MultiPhotoSelectActivity;
import com.calnerel.myex.PhotoViewActivity;
import com.calnerel.myex.R;
import com.calnerel.myex.adapter.SwipeToDismissCursorAdapter;
import com.calnerel.myex.provider.Person;
import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.utils.PhrasesUtils;
import com.calnerel.myex.view.ExtTextView;
import com.calnerel.myex.view.kToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Keeps one Person instance for the fragment's whole life; every loader, dialog result and image
 * callback reads or writes that same object, and editMode decides which field taps are acted on.
 */
public class PersonDetailFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = PersonDetailFragment.class.getSimpleName();

    /**
     * Argument key read in onCreate; a missing or empty value makes the screen start on a new,
     * unsaved person in edit mode.
     */
    public static final String EXTRA_PERSON_ID_HASH = "EXTRA_PERSON_ID_HASH";

    /**
     * Loader ids, all handled by personLoader; when LOADER_PERSON finishes it restarts
     * LOADER_GALLERY and LOADER_DIARY with the same hash.
     */
    private static final int LOADER_PERSON = 10;
    private static final int LOADER_GALLERY = 20;
    private static final int LOADER_DIARY = 30;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the first
     * three share one branch there, and RESULT_LOAD_CROP is started only by cropPhoto.
     */
    public static final int RESULT_LOAD_IMAGE_MAIN = 1231;
    public static final int RESULT_LOAD_IMAGE_GALLERY = 1232;
    private static final int RESULT_LOAD_CROP = 1233;
    public static final int RESULT_OPEN_IMAGE_GALLERY = 1442;

    /**
     * Set when a main-image pick has been sent on to the crop activity, so that the later
     * RESULT_LOAD_CROP result, which has no other marker, is treated as the main image; reset to
     * false before the copy service is started.
     */
    boolean mainImageLoading = false;

    private Person person;
    /**
     * Overwritten in onCreateView: true for a person with no id hash, false for a stored one.
     */
    private boolean editMode = true;

    private LinearLayout llBackBtn;
    private LinearLayout llEditBtn;
    private LinearLayout llImageGallery;
    private LinearLayout llImageGalleryContent;
    private LinearLayout llDiaryList;
    private LinearLayout llDiaryContent;
    private TextView btnEditBtn;
    private ExtTextView tvPersonName;
    private TextView tvCity;
    private TextView tvCommentText;
    private LinearLayout llCommentTextBlock;
    private ExtTextView tvMeetFrom;
    private ExtTextView tvMeetTo;
    private ExtTextView tvBirthDate;
    private LinearLayout llMeetBlock;
    private LinearLayout llBirthDateBlock;
    private ProgressBar ivAvatarProgress;
    private ImageView ivAvatar;
    private RelativeLayout rlAddNewGalleryImg;
    private TextView tvProgressTextInfo;
    private RelativeLayout rlProgressBar;
    private ImageView ivEditBtnIcon;
    private ImageButton btnAddDiary;
    private Button btnMoreDiary;
    private View hpDelimiterDiary;

    /**
     * Recreated in each onResume; onClick ignores field edits while this is null.
     */
    private EditInfoReceiver receiverInfo;

    /**
     * Used to build diary rows, which are added by hand into llDiaryList rather than shown in a
     * list view; gets its cursor in the LOADER_DIARY branch of onLoadFinished.
     */
    private DiaryCursorAdapter diaryCursorAdapter;

    /**
     * Shared by the avatar and every gallery thumbnail; RGB_565 uses two bytes per pixel and
     * IN_SAMPLE_INT scales down by an integer sample size, both keeping decoded bitmaps small; the
     * empty and failure cases fall back to the no-photo drawable.
     */
    private DisplayImageOptions defaultAvatarDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_time)
            .showImageForEmptyUri(R.drawable.no_photo)
            .showImageOnFail(R.drawable.no_photo)
            .resetViewBeforeLoading(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();

    /**
     * Returns the fragment with an empty argument Bundle; the caller is expected to put
     * EXTRA_PERSON_ID_HASH into getArguments() before the fragment is created, otherwise the
     * screen opens on a new person.
     */
    public static PersonDetailFragment newInstance() {
        PersonDetailFragment fragment = new PersonDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PersonDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on arguments having been set, as newInstance does; getString returns null when
        // the key is absent.
        String personIdHash = getArguments().getString(EXTRA_PERSON_ID_HASH);
        // The rest of the class tests person.getIdHash() with TextUtils.isEmpty to tell a new
        // record from a stored one.
        person = new Person(personIdHash);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the layout is bound so that llEditBtn, btnEditBtn and ivEditBtnIcon already
        // exist when setEditMode is called at the end of this method.
        updateActionBar();
        View view = inflater.inflate(R.layout.fragment_persondetail, container, false);

        tvPersonName = (ExtTextView) view.findViewById(R.id.tv_personName);
        tvCity = (TextView) view.findViewById(R.id.tv_city);
        tvCommentText = (TextView) view.findViewById(R.id.tv_commentText);
        llCommentTextBlock = (LinearLayout) view.findViewById(R.id.ll_commentTextBlock);
        tvMeetFrom = (ExtTextView) view.findViewById(R.id.tv_meetFrom);
        tvMeetTo = (ExtTextView) view.findViewById(R.id.tv_meetTo);
        tvBirthDate = (ExtTextView) view.findViewById(R.id.tv_birthDate);
        llMeetBlock = (LinearLayout) view.findViewById(R.id.ll_meetBlock);
        llBirthDateBlock = (LinearLayout) view.findViewById(R.id.ll_birthDateBlock);

        ivAvatarProgress = (ProgressBar) view.findViewById(R.id.iv_avatarProgress);
        ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);

        llImageGallery = (LinearLayout) view.findViewById(R.id.ll_imageGallery);
        llImageGalleryContent = (LinearLayout) view.findViewById(R.id.ll_imageGalleryContent);

        rlAddNewGalleryImg = (RelativeLayout) view.findViewById(R.id.rl_addNewGalleryImg);

        tvProgressTextInfo = (TextView) view.findViewById(R.id.tv_progressTextInfo);
        rlProgressBar = (RelativeLayout) view.findViewById(R.id.rl_progressBar);

        btnAddDiary = (ImageButton) view.findViewById(R.id.btn_addDiary);

        llDiaryContent = (LinearLayout) view.findViewById(R.id.ll_diaryContent);
        llDiaryList = (LinearLayout) view.findViewById(R.id.ll_diaryList);
        hpDelimiterDiary = view.findViewById(R.id.hp_delimiterDiary);
        btnMoreDiary = (Button) view.findViewById(R.id.btn_moreDiary);

        // Starts with a null cursor; FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the
        // cursor it is later given for content changes.
        diaryCursorAdapter = new DiaryCursorAdapter(this
                , getActivity()
                , R.layout.list_diary_for_person_detail
                , null
                , new String[] { "diary_title" }
                , new int[] { R.id.tv_diayTitle }
                , CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        diaryCursorAdapter.setSwipeFrontLayoutId(R.id.ll_frontLayout);
        diaryCursorAdapter.setSwipeBackLayoutId(R.id.ll_backLayout);
        diaryCursorAdapter.setDeleteViewResourceId(R.id.btn_delete);
        diaryCursorAdapter.setUseSwipeElement(true);

        // Both callbacks receive the adapter's cursor and a row position; the cursor must be moved
        // to that row before _id is read.
        diaryCursorAdapter.setOnSwipeItemClickListener(new SwipeToDismissCursorAdapter.OnSwipeItemClickListener() {
            @Override
            public void onItemClick(Cursor cursor, int i) {
                cursor.moveToPosition(i);
                int colDiaryId = cursor.getColumnIndex("_id");
                final int diaryId = cursor.getInt(colDiaryId);

                // Posting runs openDiary on a later pass of the main thread, after this click
                // callback has returned, rather than adding a fragment from inside the adapter's
                // touch handling.
                llDiaryList.post(new Runnable() {
                    @Override
                    public void run() {
                        openDiary(diaryId);
                    }
                });
            }

            @Override
            public void onDismiss(Cursor cursor, int i) {
                cursor.moveToPosition(i);
                int colDiaryId = cursor.getColumnIndex("_id");
                int diaryId = cursor.getInt(colDiaryId);

                // Leaves early when the fragment is detached, the row id is not positive, or the
                // person has never been stored; in the last case there is no hash to requery the
                // diary with.
                if (!isAdded() || getActivity() == null || diaryCursorAdapter == null
                        || diaryId <= 0 || TextUtils.isEmpty(person.getIdHash())) {
                    return;
                }

                // The row is removed through the adapter; the loader restart below then clears
                // llDiaryList in onCreateLoader and rebuilds up to three rows from the fresh
                // query.
                diaryCursorAdapter.deleteElement(diaryId);

                diaryCursorAdapter.notifyDataSetChanged();

                Bundle bundle = new Bundle();
                bundle.putString(PersonDetailFragment.EXTRA_PERSON_ID_HASH, person.getIdHash());
                getLoaderManager().restartLoader(LOADER_DIARY, bundle, personLoader);
            }
        });

        tvPersonName.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        tvCommentText.setOnClickListener(this);
        tvMeetFrom.setOnClickListener(this);
        tvMeetTo.setOnClickListener(this);
        tvBirthDate.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
        rlAddNewGalleryImg.setOnClickListener(this);
        btnAddDiary.setOnClickListener(this);
        btnMoreDiary.setOnClickListener(this);

        // For a new person no loader is started in onViewCreated, so the progress overlay and
        // avatar spinner are hidden here and the gallery is reset to hold only the add-image tile.
        if (TextUtils.isEmpty(person.getIdHash())) {
            editMode = true;

            ivAvatarProgress.setVisibility(View.GONE);
            ivAvatar.setVisibility(View.VISIBLE);

            replaceGallery(false);

            if (rlProgressBar != null) {
                rlProgressBar.setVisibility(View.GONE);
            }

            if (tvProgressTextInfo != null) {
                tvProgressTextInfo.setText("");
            }
        } else {
            editMode = false;
        }

        // Applies the mode chosen above to the text field backgrounds, the action bar button and
        // the gallery and diary blocks.
        setEditMode(editMode);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only stored persons are queried; restartLoader drops any earlier loader with the same
        // id, so the record is read again each time the view is recreated.
        if (!TextUtils.isEmpty(person.getIdHash())) {
            Bundle bundle = new Bundle();
            bundle.putString(PersonDetailFragment.EXTRA_PERSON_ID_HASH, person.getIdHash());
            getLoaderManager().restartLoader(LOADER_PERSON, bundle, personLoader);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A dialog opened before the last pause still holds the previous receiver, which onPause
        // disabled, so its answer is dropped; only dialogs opened after this resume reach the new
        // one.
        receiverInfo = new EditInfoReceiver(new Handler());
        receiverInfo.setRecevie(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disabling the receiver keeps dialog answers that arrive while the fragment is paused
        // from changing person or touching views.
        if (receiverInfo != null) {
            receiverInfo.setRecevie(false);
        }

        // Hands the in-memory person to person.update on every pause, including when the picker,
        // crop or diary screens cover this one.
        if (person != null) {
            person.update(getActivity());
        }
    }

    private void updateActionBar() {
        // The base class returns the inflated custom action bar view; the edit button parts are
        // kept in fields because setEditMode updates them.
        final View customView = updateActionBar(R.layout.actionbar_persondetail);

        llBackBtn = (LinearLayout) customView.findViewById(R.id.ll_backBtn);
        llEditBtn = (LinearLayout) customView.findViewById(R.id.ll_editBtn);
        btnEditBtn = (TextView) customView.findViewById(R.id.btn_editBtn);
        ivEditBtnIcon = (ImageView) customView.findViewById(R.id.iv_editBtnIcon);

        llBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Leaving edit mode calls person.updateOrErrorInsert and redraws; entering edit mode only
        // flips the flag. Both paths end with setEditMode and another redraw, so the empty-value
        // text switches between the edit form ("") and the view form ("-").
        llEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (editMode) {
                    llEditBtn.setSelected(false);
                    btnEditBtn.setText(R.string.edit);

                    editMode = false;

                    if (person != null) {
                        person.updateOrErrorInsert(getActivity());

                        updateViewPersonInfo();
                    }
                } else {
                    llEditBtn.setSelected(true);
                    btnEditBtn.setText(R.string.save);

                    editMode = true;
                }
                setEditMode(editMode);
                updateViewPersonInfo();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Field edits need edit mode and a live receiver; the diary buttons in the second switch
        // below work in both modes.
        if (editMode && receiverInfo != null) {
            switch (view.getId()) {
                case R.id.iv_avatar: {
                    getAddNewPicture(true);
                }
                break;

                case R.id.tv_personName:
                {
                    // Params.viewId is sent back as the result code to EditInfoReceiver, which
                    // uses it to pick the field to update.
                    EditInfoDialogFragment.Params params = new EditInfoDialogFragment.Params();
                    params.viewId = view.getId();
                    params.textTitle = getString(R.string.name);
                    params.textValue = person.getName();
                    // Capitalises each word for names; the city dialog uses the same flag.
                    params.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS;

                    EditInfoDialogFragment.showDialog((ActionBarActivity)getActivity(), params, receiverInfo);
                }
                break;

                case R.id.tv_birthDate:
                {
                    EditInfoDialogFragment.Params params = new EditInfoDialogFragment.Params();
                    params.viewId = view.getId();
                    params.textTitle = getString(R.string.birthDate);
                    // Offers the birth-year-only option, starting from the person's current
                    // choice.
                    params.showKnowOnlyYear = true;
                    params.showKnowOnlyYearDefault = person.isNowBirthYearOnly();
                    // When no birth date is stored, the dialog starts on the current time, so it
                    // always gets a non-null date.
                    if (person.getBirthDate() == null) {
                        params.date = new Date(System.currentTimeMillis());
                    } else {
                        params.date = person.getBirthDate();
                    }

                    EditInfoDialogFragment.showDialog((ActionBarActivity)getActivity(), params, receiverInfo);
                }
                break;

                case R.id.tv_meetFrom:
                {
                    EditInfoDialogFragment.Params params = new EditInfoDialogFragment.Params();
                    params.viewId = view.getId();
                    params.textTitle = getString(R.string.meetFrom);
                    // Meet dates are shown as month and year only, so the day picker is hidden.
                    params.hideDay = true;
                    if (person.getMeetFrom() == null) {
                        params.date = new Date(System.currentTimeMillis());
                    } else {
                        params.date = person.getMeetFrom();
                    }

                    EditInfoDialogFragment.showDialog((ActionBarActivity)getActivity(), params, receiverInfo);
                }
                break;

                case R.id.tv_meetTo:
                {
                    EditInfoDialogFragment.Params params = new EditInfoDialogFragment.Params();
                    params.viewId = view.getId();
                    params.textTitle = getString(R.string.meetTo);
                    params.hideDay = true;
                    // The meet-to dialog also offers the at-the-moment flag, which
                    // updateViewPersonInfo shows in place of the end date.
                    params.showAtTheMoment = true;
                    params.atTheMoment = person.getAtTheMoment();
                    if (person.getMeetTo() == null) {
                        params.date = new Date(System.currentTimeMillis());
                    } else {
                        params.date = person.getMeetTo();
                    }


                    EditInfoDialogFragment.showDialog((ActionBarActivity)getActivity(), params, receiverInfo);
                }
                break;

                case R.id.tv_city:
                {
                    EditInfoDialogFragment.Params params = new EditInfoDialogFragment.Params();
                    params.viewId = view.getId();
                    params.textTitle = getString(R.string.city);
                    params.textValue = person.getFrom();
                    params.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS;

                    EditInfoDialogFragment.showDialog((ActionBarActivity)getActivity(), params, receiverInfo);
                }
                break;

                case R.id.tv_commentText:
                {
                    EditInfoDialogFragment.Params params = new EditInfoDialogFragment.Params();
                    params.viewId = view.getId();
                    params.textTitle = getString(R.string.comment);
                    params.textValue = person.getComment();
                    // TYPE_CLASS_TEXT is combined here so that sentence capitalisation applies to
                    // the comment.
                    params.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

                    EditInfoDialogFragment.showDialog((ActionBarActivity)getActivity(), params, receiverInfo);
                }
                break;

                case R.id.rl_addNewGalleryImg: {
                    getAddNewPicture(false);
                }
                break;
            }
        }

        switch (view.getId()) {
            case R.id.btn_addDiary: {
                // A stored person is saved before the diary screen opens; for a new one addToDiary
                // performs the same call itself.
                if (!TextUtils.isEmpty(person.getIdHash())) {
                    person.updateOrErrorInsert(getActivity());
                }

                addToDiary();
            }
            break;

            case R.id.btn_moreDiary: {
                openDiaryList();
            }
            break;
        }
    }

    /**
     * In edit mode the name, city and meet fields get a text field background, the add-image tile
     * and gallery are shown, and the diary block is hidden. In view mode the backgrounds become
     * transparent and the diary is shown.
     */
    private void setEditMode(boolean editMode) {
        if (editMode) {
            int backgroundResId = R.drawable.abc_textfield_searchview_holo_dark;

            tvPersonName.setBackgroundResource(backgroundResId);
            tvPersonName.setCustomFont(getActivity(), "fonts/MyriadPro-Semibold.ttf");
            tvCity.setBackgroundResource(backgroundResId);
            tvMeetFrom.setBackgroundResource(backgroundResId);
            tvMeetTo.setBackgroundResource(backgroundResId);

            if (llEditBtn != null) {
                llEditBtn.setSelected(true);
            }

            if (btnEditBtn != null) {
                btnEditBtn.setText(R.string.save);
            }

            if (ivEditBtnIcon != null) {
                ivEditBtnIcon.setImageResource(R.drawable.ic_save);
            }

            if (rlAddNewGalleryImg != null) {
                rlAddNewGalleryImg.setVisibility(View.VISIBLE);
            }
            if (llImageGallery != null) {
                llImageGallery.setVisibility(View.VISIBLE);
                hpDelimiterDiary.setVisibility(View.GONE);
            }

            if (llDiaryContent != null) {
                llDiaryContent.setVisibility(View.GONE);
            }
        } else {
            int backgroundColor = Color.TRANSPARENT;

            tvPersonName.setBackgroundColor(backgroundColor);
            tvCity.setBackgroundColor(backgroundColor);
            tvMeetFrom.setBackgroundColor(backgroundColor);
            tvMeetTo.setBackgroundColor(backgroundColor);

            if (llEditBtn != null) {
                llEditBtn.setSelected(false);
            }

            if (btnEditBtn != null) {
                btnEditBtn.setText(R.string.edit);
            }

            if (ivEditBtnIcon != null) {
                ivEditBtnIcon.setImageResource(R.drawable.ic_edit);
            }

            if (rlAddNewGalleryImg != null) {
                rlAddNewGalleryImg.setVisibility(View.GONE);
            }

            // The add tile from replaceGallery is always the first gallery child, so a count of at
            // most one means no photos. For example, one child (tile only) hides the gallery,
            // while three children (tile and two photos) keep it visible.
            if (llImageGallery != null && llImageGalleryContent != null
                    && llImageGalleryContent.getChildCount() <= 1) {
                llImageGallery.setVisibility(View.GONE);
                hpDelimiterDiary.setVisibility(View.VISIBLE);
            }

            if (llDiaryContent != null) {
                llDiaryContent.setVisibility(View.VISIBLE);
            }
        }

        tvCity.setVisibility(View.GONE);
        llCommentTextBlock.setVisibility(View.GONE);
    }

    /**
     * Copies person into the views. Missing dates are shown as empty text in edit mode, leaving a
     * blank tap target, and as "-" in view mode. Each view is null-checked, so the method can run
     * before the layout is bound.
     */
    private void updateViewPersonInfo() {
        if (person != null) {
            if (tvPersonName != null && person.getName() != null) {
                // The stored name is parsed as HTML, so markup in it is rendered rather than shown
                // literally.
                tvPersonName.setText(Html.fromHtml(person.getName()));
            }

            if (tvCommentText != null) {
                if (person.getComment() != null) {
                    tvCommentText.setText(person.getComment());
                }

                if (!editMode && TextUtils.isEmpty(person.getComment())) {
                    llCommentTextBlock.setVisibility(View.GONE);
                } else {
                    llCommentTextBlock.setVisibility(View.VISIBLE);
                }
            }

            if (tvMeetFrom != null) {
                if (person.getMeetFrom() == null) {
                    if (editMode) {
                        tvMeetFrom.setText("");
                    } else {
                        tvMeetFrom.setText("-");
                    }
                } else {
                    // Calendar.MONTH is zero-based and indexes the month-name array directly;
                    // month index 2 selects the third entry, shown as that name, a space and the
                    // four-digit year.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(person.getMeetFrom());
                    int year  = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    String[] mounths = getResources().getStringArray(R.array.mounth);

                    tvMeetFrom.setText(mounths[month] + " " + year);
                }
                tvMeetFrom.updateTextSize();
            }

            if (tvMeetTo != null) {
                // The at-the-moment flag takes priority, so a stored meet-to date is not shown
                // while it is set.
                if (person.getAtTheMoment()) {
                    tvMeetTo.setText(R.string.atTheMomentShort);
                } else {
                    if (person.getMeetTo() == null) {
                        if (editMode) {
                            tvMeetTo.setText("");
                        } else {
                            tvMeetTo.setText("-");
                        }
                    } else {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(person.getMeetTo());
                        int year  = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        String[] mounths = getResources().getStringArray(R.array.mounth);

                        tvMeetTo.setText(mounths[month] + " " + year);
                    }
                }
                tvMeetTo.updateTextSize();
            }

            if (tvMeetTo != null && tvMeetFrom != null) {
                // двойной вызов, для сброса и нормальной установки размера шрифта
                tvMeetTo.updateTextSize();
                tvMeetFrom.updateTextSize();
            }

            if (tvBirthDate != null) {
                if (person.getBirthDate() == null) {
                    if (editMode) {
                        tvBirthDate.setText("");
                        tvBirthDate.setHint(R.string.birthDate);
                        llBirthDateBlock.setVisibility(View.VISIBLE);
                    } else {
                        tvBirthDate.setText(R.string.notSpecified);
                        tvBirthDate.setHint(R.string.birthDate);
                        llBirthDateBlock.setVisibility(View.GONE);
                    }
                } else {
                    Calendar calBirth = Calendar.getInstance();
                    calBirth.setTime(person.getBirthDate());

                    // Age is whole years between the birth year and the current year, reduced by
                    // one when needed. For example, a difference of 30 moves the birth date 30
                    // years forward; if that lands after now and a full date is stored, the result
                    // is 29.
                    int yearBirth  = calBirth.get(Calendar.YEAR);

                    Calendar calNow = Calendar.getInstance();
                    calNow.setTime(new Date(System.currentTimeMillis()));

                    int yearNow  = calNow.get(Calendar.YEAR);
                    // A full birth date counts this year only once its birthday has come; a
                    // birth year alone counts calendar years.
                    calBirth.add(Calendar.YEAR, yearNow - yearBirth);
                    if (!person.isNowBirthYearOnly() && calBirth.after(calNow)) {
                        yearNow--;
                    }
                    // An age of zero or less, meaning born this year or later, shows the hint
                    // instead of a number.
                    if (yearNow > yearBirth) {
                        long year = yearNow - yearBirth;

                        // PhrasesUtils.numerals chooses one of three year string resources based
                        // on the count.
                        String yearStr = PhrasesUtils.numerals(getActivity(), year,
                                R.string.year_1, R.string.year_2, R.string.year_3);

                        tvBirthDate.setText(year + " " + yearStr);
                        tvBirthDate.setHint("");
                    } else {
                        tvBirthDate.setText("");
                        tvBirthDate.setHint(R.string.birthDate);

                        if (editMode) {
                            llBirthDateBlock.setVisibility(View.VISIBLE);
                        } else {
                            llBirthDateBlock.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // The meet block is shown or hidden only when both dates are missing; if either is
            // set, its visibility is left as it was.
            if (person.getMeetFrom() == null && person.getMeetTo() == null) {
                if (editMode) {
                    llMeetBlock.setVisibility(View.VISIBLE);
                } else {
                    llMeetBlock.setVisibility(View.GONE);
                }
            }

            if (person.getMainImagePath() != null && !TextUtils.isEmpty(person.getMainImagePath())) {
                if (!TextUtils.isEmpty(person.getMainImagePath())) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage("file://" + person.getMainImagePath(),
                            ivAvatar, defaultAvatarDisplayOptions, avatarLoadingListener);
                }
            } else {
                // With no main image, the placeholder is set directly and the spinner is hidden,
                // since no loader callback will arrive to do it.
                ivAvatar.setImageResource(R.drawable.no_photo);
                ivAvatarProgress.setVisibility(View.GONE);
                ivAvatar.setVisibility(View.VISIBLE);
            }
        }
        llCommentTextBlock.setVisibility(View.GONE);
        llBirthDateBlock.setVisibility(View.GONE);
    }

    /**
     * Calls person.updateOrErrorInsert before leaving, because MultiPhotoSelectActivity and the
     * copy service started from onActivityResult are both given person.getIdHash().
     */
    private void getAddNewPicture(boolean loadingMainImage) {
        person.updateOrErrorInsert(getActivity());

        if (loadingMainImage) {
            // The system picker returns the chosen image's content URI in the result's data.
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, RESULT_LOAD_IMAGE_MAIN);
        } else {
            // Gallery images are chosen in the app's own multi-select screen, which returns its
            // choice in the EXTRA_IMAGES_LIST extra.
            Intent i = new Intent(getActivity(), MultiPhotoSelectActivity.class);
            i.putExtra("EXTRA_PERSON_ID_HASH", person.getIdHash());
            i.putExtra("EXTRA_MULTI_SELECT", true);

            startActivityForResult(i, RESULT_LOAD_IMAGE_GALLERY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All three image request codes share one path: a main-image pick is first sent to
        // cropping, and a gallery pick or a finished crop is handed to ImageCopyIntentService.
        // Cancelled results, missing data or a detached fragment end the branch with nothing
        // started.
        switch (requestCode) {
            case RESULT_LOAD_IMAGE_MAIN:
            case RESULT_LOAD_IMAGE_GALLERY:
            case RESULT_LOAD_CROP: {
                if (resultCode != Activity.RESULT_OK || data == null || !isAdded()) {
                    break;
                }

                boolean isMainImg = requestCode == RESULT_LOAD_IMAGE_MAIN;

                ArrayList<Integer> imagesList = data.getIntegerArrayListExtra("EXTRA_IMAGES_LIST");

                // Main-image and crop results carry no list, so a one-element list holding 0 is
                // put in its place.
                if (imagesList == null
                        && (
                        requestCode == RESULT_LOAD_IMAGE_MAIN
                                || requestCode == RESULT_LOAD_CROP
                )) {
                    imagesList = new ArrayList<Integer>();
                    imagesList.add(0);
                }

                Uri selectedImage = null;
                if (requestCode == RESULT_LOAD_IMAGE_MAIN || requestCode == RESULT_LOAD_CROP) {
                    selectedImage = data.getData();
                }

                boolean cropPhotoStatus = false;
                // Main pick with cropping available: cropPhoto returns true, the flag is set and
                // the break below waits for RESULT_LOAD_CROP. Without a crop activity, cropPhoto
                // returns false and the picked URI is copied directly.
                if (isMainImg) {
                    cropPhotoStatus = cropPhoto(selectedImage);
                    if (cropPhotoStatus) {
                        mainImageLoading = true;
                    }
                }

                // A crop result starts with isMainImg false; it takes the flag saved when cropping
                // began, so a main-image crop is copied as the main image.
                if (requestCode == RESULT_LOAD_CROP) {
                    isMainImg = mainImageLoading;
                } else {
                    mainImageLoading = isMainImg;
                }

                if (isMainImg && cropPhotoStatus) {
                    break;
                }
                mainImageLoading = false;


                // ERROR shows a toast, using the out-of-memory message when that key is present.
                // COMPLETE reloads person and redisplays the avatar for a main image. ALL_COMPLETE
                // reloads the gallery and hides the progress overlay.
                final ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode == ImageCopyIntentService.RECEIVER_IMAGE_COPY_ERROR && getActivity() != null) {
                            if (resultData.containsKey("EXTRA_ERROR_OUT_OF_MEMORY")) {
                                kToast.makeText(getActivity(), R.string.errorImageLoadErrorOutOfMemory,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                kToast.makeText(getActivity(), R.string.errorImageLoadError,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (resultCode == ImageCopyIntentService.RECEIVER_IMAGE_COPY_COMPLETE) {
                            if (getActivity() != null && resultData != null && person != null
                                    && !TextUtils.isEmpty(person.getIdHash())) {
                                String outFilePath = resultData.getString("EXTRA_OUT_IMAGE");
                                String personIdHash = resultData.getString("EXTRA_PERSON_ID_HASH");
                                boolean isMainImage = resultData.getBoolean("EXTRA_IS_MAIN_IMAGE", false);

                                // The result is applied only when the service reports the same
                                // hash as the person now shown, and a non-empty output path.
                                if (!TextUtils.isEmpty(outFilePath) && person.getIdHash().equals(personIdHash)) {
                                    try {
                                        person.load(getActivity());
                                        if (isMainImage && !TextUtils.isEmpty(person.getMainImagePath())) {
                                            ImageLoader imageLoader = ImageLoader.getInstance();
                                            imageLoader.displayImage("file://" + person.getMainImagePath(),
                                                    ivAvatar, defaultAvatarDisplayOptions, avatarLoadingListener);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "onActivityResult => resultReceiver " + e.getMessage(), e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (resultCode == ImageCopyIntentService.RECEIVER_IMAGE_COPY_ALL_COMPLETE) {
                            loadGallery();

                            if (rlProgressBar != null) {
                                rlProgressBar.setVisibility(View.GONE);
                            }
                            if (tvProgressTextInfo != null) {
                                tvProgressTextInfo.setText("");
                            }
                        }

                        super.onReceiveResult(resultCode, resultData);
                    }
                };

                Intent intent = new Intent(getActivity(), ImageCopyIntentService.class);
                // A main image is sent as a single URI; gallery images are sent as the list
                // returned by the multi-select screen.
                intent.putExtra("EXTRA_IS_MAIN_IMAGE", isMainImg);
                if (isMainImg) {
                    intent.putExtra("EXTRA_IMAGE_URI", selectedImage);
                } else {
                    intent.putExtra("EXTRA_IMAGE_LIST_URI", imagesList);
                }
                intent.putExtra("EXTRA_PERSON_ID_HASH", person.getIdHash());
                intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);

                // A crop started with return-data supplies the bitmap under "data", which is
                // forwarded. When it is absent and no URI came back either, the branch ends before
                // the service starts, so the progress overlay stays hidden.
                if (requestCode == RESULT_LOAD_CROP && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null && extras.containsKey("data")) {
                        intent.putExtra("EXTRA_IMAGE_DATA", (Parcelable) extras.getParcelable("data"));
                    } else if (selectedImage == null) {
                        break;
                    }
                }

                // The overlay shown below is hidden again by the ALL_COMPLETE case of the
                // receiver.
                getActivity().startService(intent);

                if (rlProgressBar != null) {
                    rlProgressBar.setVisibility(View.VISIBLE);
                }
                if (tvProgressTextInfo != null) {
                    tvProgressTextInfo.setText(R.string.preparingLoading);
                }
            }
            break;

            case RESULT_OPEN_IMAGE_GALLERY: {
                // The photo viewer reports whether images were changed; the gallery is requeried
                // only in that case.
                if (    data != null && data.hasExtra("EXTRA_IS_IMAGE_CHANGED")
                        && data.getBooleanExtra("EXTRA_IS_IMAGE_CHANGED", false)) {
                    loadGallery();
                }
            }
            break;
        }

    }

    /**
     * Returns true only when the crop activity was started. A null URI, a detached fragment or no
     * activity able to handle the crop action all return false; the last case also shows a toast.
     */
    private boolean cropPhoto(Uri selectedImageUri) {
        boolean ret = false;

        if (selectedImageUri != null && getActivity() != null) {
            try {
                int imgSize = getActivity().getResources().getDimensionPixelSize(R.dimen.person_list_image);

                Intent cropIntent = new Intent("com.android.camera.action.CROP");

                cropIntent.setDataAndType(selectedImageUri, "image/*");

                cropIntent.putExtra("crop", "true");

                // Asks for a square crop whose output side is the person_list_image dimension in
                // pixels.
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);

                cropIntent.putExtra("outputX", imgSize);
                cropIntent.putExtra("outputY", imgSize);

                // Asks for the cropped bitmap to be returned in the result's extras;
                // onActivityResult reads it under the "data" key.
                cropIntent.putExtra("return-data", true);

                startActivityForResult(cropIntent, RESULT_LOAD_CROP);
                ret = true;
            } catch (ActivityNotFoundException e) {
                kToast.makeText(getActivity(), R.string.cropFunctionNotSupported,
                        Toast.LENGTH_SHORT).show();
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Empties the gallery strip and puts a freshly inflated add-image tile first. With
     * showProgress, it appends a spinner layout that the LOADER_GALLERY branch of onLoadFinished
     * later finds by R.id.ll_progressBar and removes.
     */
    private void replaceGallery(boolean showProgress) {
        if (llImageGalleryContent != null && llImageGallery != null) {
            llImageGallery.setVisibility(View.VISIBLE);
            hpDelimiterDiary.setVisibility(View.GONE);
            llImageGalleryContent.removeAllViews();

            // The field is pointed at the new tile, so later visibility changes in setEditMode and
            // onLoadFinished act on the tile that is actually in the strip.
            rlAddNewGalleryImg = (RelativeLayout) View.inflate(getActivity(), R.layout.list_gallery_item_add_new_img, null);
            rlAddNewGalleryImg.setOnClickListener(this);
            rlAddNewGalleryImg.setVisibility(View.VISIBLE);
            llImageGalleryContent.addView(rlAddNewGalleryImg);

            if (showProgress) {
                View.inflate(getActivity(), R.layout.view_progress_bar, llImageGalleryContent);
            }
        }
    }

    /**
     * Shows the spinner in place of the avatar while a load runs, and the avatar again when it
     * completes, fails or is cancelled; the null checks cover callbacks that arrive when the views
     * are not bound.
     */
    private ImageLoadingListener avatarLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
            if (ivAvatarProgress == null || ivAvatar == null) {
                return;
            }

            ivAvatarProgress.setVisibility(View.VISIBLE);
            ivAvatar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            if (ivAvatarProgress == null || ivAvatar == null) {
                return;
            }

            ivAvatarProgress.setVisibility(View.GONE);
            ivAvatar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            if (ivAvatarProgress == null || ivAvatar == null) {
                return;
            }

            ivAvatarProgress.setVisibility(View.GONE);
            ivAvatar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
            if (ivAvatarProgress == null || ivAvatar == null) {
                return;
            }

            ivAvatarProgress.setVisibility(View.GONE);
            ivAvatar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Opened with RESULT_OPEN_IMAGE_GALLERY, so onActivityResult reloads the gallery when the
     * viewer reports a change.
     */
    private void openPreviewPhoto(int selectImageId) {
        PhotoViewActivity.Params params = new PhotoViewActivity.Params();
        params.selectedPhotoId = selectImageId;
        params.personHashId = person.getIdHash();

        PhotoViewActivity.showForResult(this, params, RESULT_OPEN_IMAGE_GALLERY);
    }

    /**
     * Acts only in edit mode and asks for confirmation. The photo row is deleted through its id
     * URI, the thumbnail is hidden at once, and the gallery is then rebuilt from a new query.
     */
    private void deletePhoto(final int photoId, final View imageView) {
        if (!editMode) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.deletePhotoTitle)
                .setMessage(R.string.deletePhotoMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.deleteBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        Uri uri = PersonContentProvider.PHOTO_LIST_URI_CONTENT.buildUpon().appendPath(String.valueOf(photoId)).build();
                        getActivity().getContentResolver().delete(uri, null, null);

                        if (imageView != null) {
                            imageView.setVisibility(View.GONE);
                        }

                        loadGallery();
                    }
                })
                .setNegativeButton(R.string.cancelBtn, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A new person is saved first so the diary screen gets a hash; -1 is passed as the diary id,
     * unlike openDiary, which passes a positive id.
     */
    private void addToDiary() {
        if (person != null) {
            if (TextUtils.isEmpty(person.getIdHash())) {
                person.updateOrErrorInsert(getActivity());
            }

            Fragment fragment = PersonDiaryFragment.newInstance(person.getIdHash(), -1);
            addFragment(fragment);
        }
    }

    private void openDiary(int diaryId) {
        // Rows without a positive id are ignored, matching the check made in onDismiss.
        if (person == null || diaryId <= 0) {
            return;
        }
        if (TextUtils.isEmpty(person.getIdHash())) {
            person.updateOrErrorInsert(getActivity());
        }

        Fragment fragment = PersonDiaryFragment.newInstance(person.getIdHash(), diaryId);
        addFragment(fragment);
    }

    private void loadGallery() {
        // Leaves early when detached or for an unsaved person; the gallery query needs the hash.
        if (!isAdded() || TextUtils.isEmpty(person.getIdHash()) || personLoader == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(PersonDetailFragment.EXTRA_PERSON_ID_HASH, person.getIdHash());
        getLoaderManager().restartLoader(LOADER_GALLERY, bundle, personLoader);
    }

    private void openDiaryList() {
        if (person != null) {
            if (TextUtils.isEmpty(person.getIdHash())) {
                person.updateOrErrorInsert(getActivity());
            }

            // Like addToDiary, an unsaved person is stored first so the list screen gets a hash.
            Fragment fragment = PersonDiaryListFragment.newInstance(person.getIdHash());
            addFragment(fragment);
        }
    }

    /**
     * Receives EditInfoDialogFragment answers. The result code is the viewId set in Params, which
     * selects the person field to change. The recevie flag lets onPause silence a receiver that a
     * dialog may still hold.
     */
    private class EditInfoReceiver extends ResultReceiver {
        private boolean recevie = true;

        public EditInfoReceiver(Handler handler) {
            super(handler);
        }

        public boolean isRecevie() {
            return recevie;
        }

        public void setRecevie(boolean recevie) {
            this.recevie = recevie;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Answers that arrive while the receiver is disabled or the fragment is detached are
            // dropped.
            if (!isRecevie() || !isAdded()) {
                return;
            }

            String resultValue = resultData.getString("EXTRA_RECEIVER_VALUE");
            boolean nowOlnyYear = resultData.getBoolean("EXTRA_RECEIVER_ONLY_YEAR", false);
            boolean atTheMoment = resultData.getBoolean("EXTRA_RECEIVER_AT_THE_MOMENT", false);

            // All three dates come back as text in MM/dd/yyyy form. A value that does not parse
            // leaves setDate null, which is then stored and clears that date.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            Date setDate = null;

            // A null value changes nothing and skips the redraw, whatever the result code.
            if (resultValue != null) {
                switch (resultCode) {
                    case R.id.tv_personName:
                        person.setName(resultValue);
                        break;
                    case R.id.tv_birthDate:
                        setDate = null;
                        try {
                            setDate = dateFormat.parse(resultValue);
                        } catch (ParseException e) {
                            Log.e("ERROR", e.getMessage());
                            e.printStackTrace();
                        }
                        person.setBirthDate(setDate);
                        person.setNowBirthYearOnly(nowOlnyYear);
                        break;
                    case R.id.tv_meetFrom:
                        setDate = null;
                        try {
                            setDate = dateFormat.parse(resultValue);
                        } catch (ParseException e) {
                            Log.e("ERROR", e.getMessage());
                            e.printStackTrace();
                        }
                        person.setMeetFrom(setDate);
                        break;
                    case R.id.tv_meetTo:
                        setDate = null;
                        try {
                            setDate = dateFormat.parse(resultValue);
                        } catch (ParseException e) {
                            Log.e("ERROR", e.getMessage());
                            e.printStackTrace();
                        }
                        // Both parts of the meet-to answer are stored together, so clearing the
                        // flag with a valid date shows that date on the next redraw.
                        person.setAtTheMoment(atTheMoment);
                        person.setMeetTo(setDate);
                        break;
                    case R.id.tv_city:
                        person.setFrom(resultValue);
                        break;
                    case R.id.tv_commentText:
                        person.setComment(resultValue);
                        break;
                }

                // Redraws the whole person so dependent parts, such as the age text and the meet
                // block visibility, follow the new value.
                updateViewPersonInfo();

            }
        }
    }

    /**
     * One callbacks object for all three loader ids. onCreateLoader returns null for an empty hash
     * or an unknown id, so each query needs the hash in its arguments.
     */
    private LoaderManager.LoaderCallbacks<Cursor> personLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String personIdHash;
            Uri uri;
            String selection;
            String[] selArgs;

            switch (id) {
                case LOADER_PERSON:
                    // The progress overlay is shown while the person row loads and hidden again in
                    // the LOADER_GALLERY branch of onLoadFinished, which always follows.
                    if (rlProgressBar != null) {
                        rlProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (tvProgressTextInfo != null) {
                        tvProgressTextInfo.setText(R.string.loading);
                    }

                    personIdHash = args.getString(PersonDetailFragment.EXTRA_PERSON_ID_HASH);
                    if (!TextUtils.isEmpty(personIdHash)) {
                        uri = PersonContentProvider.PERSON_LIST_URI_CONTENT
                                .buildUpon()
                                .appendPath(personIdHash)
                                .build();
                        return new CursorLoader(getActivity(), uri, null, null, null, null);
                    } else {
                        if (rlProgressBar != null) {
                            rlProgressBar.setVisibility(View.GONE);
                        }

                        if (tvProgressTextInfo != null) {
                            tvProgressTextInfo.setText("");
                        }
                    }
                    break;

                case LOADER_GALLERY:
                    personIdHash = args.getString(PersonDetailFragment.EXTRA_PERSON_ID_HASH);
                    if (!TextUtils.isEmpty(personIdHash)) {
                        // Shows the add tile and a spinner in the strip before the query runs;
                        // onLoadFinished appends thumbnails after the tile.
                        replaceGallery(true);

                        uri = PersonContentProvider.PHOTO_LIST_URI_CONTENT.buildUpon().build();

                        // Excludes the main avatar (is_main 1) and deleted photos (deleted 0
                        // kept), ordered by photo_date_add ascending.
                        selection = "person_id_hash = ?  AND is_main != ? AND deleted = ?";
                        selArgs = new String[] {
                                String.valueOf(personIdHash),
                                String.valueOf(1), // не загружаем основную аватарку
                                String.valueOf(0) // не удаленные фото
                        };

                        return new CursorLoader(getActivity(), uri, null, selection, selArgs,
                                "photo_date_add");
                    }
                    break;

                case LOADER_DIARY:
                    // Rows are appended in onLoadFinished, so the list is cleared here to avoid
                    // duplicates on a restart.
                    if (llDiaryList != null) {
                        llDiaryList.removeAllViews();
                    }

                    personIdHash = args.getString(PersonDetailFragment.EXTRA_PERSON_ID_HASH);
                    if (!TextUtils.isEmpty(personIdHash)) {
                        uri = PersonContentProvider.DIARY_LIST_URI_CONTENT.buildUpon().build();

                        selection = "person_id_hash = ?  AND deleted = ? ";
                        selArgs = new String[] {
                                String.valueOf(personIdHash),
                                String.valueOf(0) // не удаленные записи
                        };

                        // Newest diary entries first, so the three rows shown in onLoadFinished
                        // are the latest.
                        return new CursorLoader(getActivity(), uri, null, selection, selArgs,
                                "diary_date_add DESC");
                    }
                    break;
            }

            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Loader results that arrive after the fragment is detached are ignored, since the
            // views and getActivity() can no longer be used.
            if (!isAdded()) {
                return;
            }

            switch (loader.getId()) {
                case LOADER_PERSON:
                    // The view is redrawn even when no row came back, using whatever person
                    // already holds.
                    if (data != null && data.getCount() > 0) {

                        data.moveToFirst();
                        person.loadFromCursor(data);
                    }
                    updateViewPersonInfo();

                    // Each finished person load restarts both dependent loaders with the same
                    // callbacks, so gallery and diary are requeried after every person reload.
                    Bundle bundle = new Bundle();
                    bundle.putString(PersonDetailFragment.EXTRA_PERSON_ID_HASH, person.getIdHash());
                    getLoaderManager().restartLoader(LOADER_GALLERY, bundle, this);
                    getLoaderManager().restartLoader(LOADER_DIARY, bundle, this);
                    break;

                case LOADER_GALLERY:
                    if (data != null && data.getCount() > 0) {
                        if (data.moveToFirst()) {

                            if (llImageGalleryContent != null) {
                                llImageGalleryContent.setVisibility(View.VISIBLE);
                                hpDelimiterDiary.setVisibility(View.GONE);
                                ImageLoader imageLoader = ImageLoader.getInstance();

                                do {
                                    int colImagePath = data.getColumnIndex("image_path");
                                    final String imagePath = data.getString(colImagePath);

                                    // Rows whose file no longer exists on disk are skipped, so the
                                    // strip can hold fewer thumbnails than the cursor has rows.
                                    if ((new File(imagePath)).exists()) {
                                        int colImageId = data.getColumnIndex("_id");
                                        final int imageId = data.getInt(colImageId);

                                        View view = View.inflate(getActivity(), R.layout.list_gallery_item, null);
                                        ImageView image = (ImageView) view.findViewById(R.id.iv_image);
                                        imageLoader.displayImage("file://" + imagePath, image
                                                , defaultAvatarDisplayOptions);

                                        if (view != null) {
                                            // A tap opens the photo viewer at this image; a long
                                            // press asks to delete it, which has effect only in
                                            // edit mode.
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    openPreviewPhoto(imageId);
                                                }
                                            });

                                            view.setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View view) {
                                                    deletePhoto(imageId, view);
                                                    return true;
                                                }
                                            });
                                        }

                                        llImageGalleryContent.addView(view);
                                    }
                                } while (data.moveToNext());
                            }
                        }
                    } else {
                        // With no photos, the gallery is hidden and the diary delimiter is shown
                        // in its place.
                        if (llImageGallery != null) {
                            llImageGallery.setVisibility(View.GONE);
                            hpDelimiterDiary.setVisibility(View.VISIBLE);
                        }
                    }

                    if (editMode) {
                        rlAddNewGalleryImg.setVisibility(View.VISIBLE);
                    } else {
                        rlAddNewGalleryImg.setVisibility(View.GONE);
                    }

                    // Removes the spinner added by replaceGallery(true) now that the thumbnails
                    // are in place.
                    View llProgressBar = llImageGalleryContent.findViewById(R.id.ll_progressBar);
                    if (llImageGalleryContent != null && llProgressBar != null) {
                        llImageGalleryContent.removeView(llProgressBar);
                    }

                    if (rlProgressBar != null) {
                        rlProgressBar.setVisibility(View.GONE);
                    }
                    if (tvProgressTextInfo != null) {
                        tvProgressTextInfo.setText("");
                    }

                    // Run again because the gallery child count just changed, and setEditMode uses
                    // it to decide whether the gallery stays visible in view mode.
                    setEditMode(editMode);
                    break;

                case LOADER_DIARY:
                    if (data != null && data.getCount() > 0 && getActivity() != null) {
                        diaryCursorAdapter.swapCursor(data);

                        // At most three rows are built through adapter.getView with no recycled
                        // view or parent. For example, five entries show three rows and the more
                        // button; two show two and hide it; exactly three show three rows and the
                        // button.
                        for (int i = 0; i < 3 && i < data.getCount(); i++) {
                            if (llDiaryList != null) {
                                View diaryRow = diaryCursorAdapter.getView(i, null, null);

                                View delimiter = diaryRow.findViewById(R.id.hp_delimiterBottom);
                                if (delimiter != null) {
                                    delimiter.setVisibility(View.VISIBLE);
                                }

                                llDiaryList.addView(diaryRow);
                            }
                        }
                        if (data.getCount() >= 3 && btnMoreDiary != null) {
                            btnMoreDiary.setVisibility(View.VISIBLE);
                        } else if (btnMoreDiary != null) {
                            btnMoreDiary.setVisibility(View.GONE);
                        }
                    } else {
                        if (btnMoreDiary != null) {
                            btnMoreDiary.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Only the diary rows are cleared on reset; the gallery strip keeps its views.
            switch (loader.getId()) {
                case LOADER_DIARY:
                    if (isAdded()) {
                        if (llDiaryList != null) {
                            llDiaryList.removeAllViews();
                        }
                    }
                    break;
            }
        }
    };
}
