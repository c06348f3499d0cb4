/*
 * Edits one zone of the active timer in place: its name, its photo, its program run times and its
 * smart attributes. The zone is looked up by the station in the launch intent and handed by
 * reference to the list adapter and the dialog callbacks, so edits land on the zone object the
 * timer holds. Name and photo changes only refresh the header row. A run-time change is sent for
 * its program at once, while the other edits go out with the whole timer when Back leaves the
 * activity.
 */
package com.mivirel.orbitsmarthome.zones.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.dialogs.NameDialogFragment;
import com.mivirel.orbitsmarthome.shared.dialogs.PixioPhotoPickerDialogFragment;
import com.mivirel.orbitsmarthome.shared.dialogs.TimeSliderDialogFragment;
import com.mivirel.orbitsmarthome.zones.detail.attributes.ZoneSmartAttrFragment;

import java.util.Collections;

/**
 * Shows one zone: header, programs holding it and the smart attribute screens, which are added on
 * top of the list in fragment_frame. The attribute screens only change the zone in memory, so
 * leaving this activity saves the timer.
 */
public class ZoneDetailActivity extends AppCompatActivity implements View.OnClickListener,
        NameDialogFragment.NoticeDialogListener,
        TimeSliderDialogFragment.OnDurationPickerFinishedCallback {

    private static final String ZONE_STATION_KEY = "zone station";
    private static final String ZONE_SMART_KEY = "zone smart";
    private static final String PROGRAM_ID_KEY = "picker program id";
    private static final String ATTRIBUTES_FRAGMENT_TAG = "smart attributes";
    private static final String DURATION_PICKER_TAG = "duration picker";
    private static final String NAME_DIALOG_TAG = "zone name";
    private static final String PHOTO_PICKER_TAG = "picker";
    private static final String HEAD_NUMBER_TAG = "head_number";

    /**
     * The zone object held by the active timer; every edit in this activity is made on it
     * directly.
     */
    private Zone mZone;
    private ZoneDetailRecyclerAdapter mAdapter;
    // The program whose run time the open duration picker edits.
    private String mPickerProgramId;
    /**
     * True from a granted permission result until the next onResume consumes it.
     */
    private boolean mShouldShowPhotoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_detail);

        // A missing extra gives -1, and a station with no zone on the active timer closes the
        // activity at once.
        int station = getIntent().getIntExtra(ZONE_STATION_KEY, -1);
        if (Model.getInstance().hasActiveTimer()) {
            mZone = Model.getInstance().getActiveTimer().getZone(station);
        }
        if (mZone == null) {
            // The early return skips the toolbar and list setup, which all read mZone.
            finish();
            return;
        }

        if (savedInstanceState != null) {
            // The picker dialog is restored by the fragment manager on recreation, so the program
            // it edits must be restored with it.
            mPickerProgramId = savedInstanceState.getString(PROGRAM_ID_KEY);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.zone_detail_toolbar);
        // The title is formatted with the station number, not the zone name.
        toolbar.setTitle(getString(R.string.zone_detail_toolbar_title, station));
        // The activity is also the toolbar's navigation listener; that click lands in onClick's
        // default branch.
        toolbar.setNavigationOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.zone_detail_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ZoneDetailRecyclerAdapter(mZone, this);
        recyclerView.setAdapter(mAdapter);

        // Opened from a smart zone cell, the attribute screen comes up at once.
        if (savedInstanceState == null && getIntent().getBooleanExtra(ZONE_SMART_KEY, false)) {
            showSmartAttributes();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenActivityManager.getInstance().startScreen(this);
        // Deferred from the permission result so the picker opens once the activity is resumed.
        if (mShouldShowPhotoPicker) {
            mShouldShowPhotoPicker = false;
            showPhotoPicker();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PROGRAM_ID_KEY, mPickerProgramId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zone_detail_zone_name:
                NameDialogFragment.newInstance(mZone.getName(), R.string.zone_name_hint, Model.DANIELS_ARBITRARY_CHARACTER_LIMIT)
                        .show(getSupportFragmentManager(), NAME_DIALOG_TAG);
                break;
            case R.id.zone_detail_cell:
                // Without permission the check asks for it, and the picker opens from onResume.
                if (PixioPhotoPickerDialogFragment.checkStoragePermission(this)) {
                    showPhotoPicker();
                }
                break;
            case R.id.zone_detail_button:
                showSmartAttributes();
                break;
            default:
                // The toolbar navigation icon.
                onBackPressed();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A true result from the photo picker's handler schedules the picker; anything else goes
        // to the base handling.
        if (PixioPhotoPickerDialogFragment.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            mShouldShowPhotoPicker = true;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPhotoPicker() {
        PixioPhotoPickerDialogFragment.newInstance("zone")
                .setOnPhotoPickedListener(new PixioPhotoPickerDialogFragment.OnPhotoPickedListener() {
                    @Override
                    public void onPicked(@Nullable Bitmap bitmap) {
                        // null means the picker was cancelled.
                        if (bitmap != null) {
                            // The photo goes onto the zone in memory, and only the header row at
                            // position 0 is redrawn.
                            mZone.setImage(bitmap);
                            mAdapter.notifyItemChanged(0);
                        }
                    }
                })
                .show(getSupportFragmentManager(), PHOTO_PICKER_TAG);
    }

    private void showSmartAttributes() {
        FragmentManager manager = getSupportFragmentManager();
        // The tag check keeps a second tap, or the intent path, from stacking another attribute
        // screen.
        if (manager.findFragmentByTag(ATTRIBUTES_FRAGMENT_TAG) == null) {
            Fragment fragment = ZoneSmartAttrFragment.newInstance(mZone.getStation());
            ScreenActivityManager.getInstance().startScreen(fragment);
            FragmentTransaction transaction = manager.beginTransaction();
            // Enter slides up, exit and pop enter are 0, and pop exit slides down, so only opening
            // and closing by Back animate.
            transaction.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
            transaction.add(R.id.fragment_frame, fragment, ATTRIBUTES_FRAGMENT_TAG);
            // Being on the back stack is what makes onBackPressed treat the next Back as closing
            // this screen.
            transaction.addToBackStack(ATTRIBUTES_FRAGMENT_TAG);
            transaction.commit();
        }
    }

    // NameDialogFragment.NoticeDialogListener
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String zoneName) {
        // Only the name in memory changes here; it reaches the server with the timer on Back.
        mZone.setName(zoneName);
        mAdapter.notifyItemChanged(0);
    }

    /**
     * Called by the program rows of the list; the picked duration replaces the zone's run time in
     * that program.
     */
    void onShowDurationPicker(String programId, ZoneDurationItem runTime, boolean showPlayButton) {
        // A null run time or a destroyed activity opens nothing; Done is always offered, and Start
        // only when asked.
        if (runTime != null && !isDestroyed()) {
            // Remembered here because the dialog's result carries the zone and minutes but not the
            // program.
            mPickerProgramId = programId;
            TimeSliderDialogFragment.newInstance(runTime, showPlayButton, true)
                    .show(getSupportFragmentManager(), DURATION_PICKER_TAG);
        }
    }

    // TimeSliderDialogFragment.OnDurationPickerFinishedCallback
    @Override
    public void onDurationPickerFinished(ZoneDurationItem item, int action) {
        switch (action) {
            case TimeSliderDialogFragment.ACTION_START:
                // The zone test from the head count screen, rebuilt so its menu offers Stop.
                Model.getInstance().startManualZones(Collections.singletonList(item));
                Fragment headNumber = getSupportFragmentManager().findFragmentByTag(HEAD_NUMBER_TAG);
                if (headNumber != null) {
                    // Detaching and attaching the same fragment in one transaction destroys and
                    // recreates its view.
                    getSupportFragmentManager().beginTransaction().detach(headNumber).attach(headNumber).commit();
                }
                break;
            case TimeSliderDialogFragment.ACTION_ADD:
                updateRunTime(item);
                break;
            default:
                break;
        }
    }

    private void updateRunTime(ZoneDurationItem item) {
        // Copied to a final local so the network callback uses the program this call was for, even
        // if another picker changes the field meanwhile.
        final String programId = mPickerProgramId;
        Model model = Model.getInstance();
        // The all-zones result, a missing program id or an active timer of another type ends here
        // without a request.
        if (programId == null || item.zone == null || !(model.getActiveTimer() instanceof Timer)) {
            return;
        }

        Program program = ((Timer) model.getActiveTimer()).getProgram(programId);
        if (program != null) {
            // The stored program stays as it was until the server accepts the copy.
            Program programCopy = new Program(program);
            programCopy.setRunTime(item);
            model.updateProgram(programCopy, new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (success) {
                        // The adapter is told which program changed.
                        mAdapter.zoneUpdated(programId);
                    } else if (message != null) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // A back stack entry means the attribute screen is open, so this Back closes it rather
        // than the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // An attribute screen is closing: refresh the lists below it from the edited zone.
            View attributeRecycler = findViewById(R.id.smart_attr_recycler);
            if (attributeRecycler != null && ((RecyclerView) attributeRecycler).getAdapter() != null) {
                ((RecyclerView) attributeRecycler).getAdapter().notifyDataSetChanged();
            }
            // mAdapter is null when onCreate returned early for a missing zone.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else if (mZone != null && Model.getInstance().hasActiveTimer()) {
            // Leaving the zone: save the edits made here and in the attribute screens.
            final Context appContext = getApplicationContext();
            // The whole active timer is sent, carrying every edit made to the zone in memory.
            Model.getInstance().updateTimer(Model.getInstance().getActiveTimer(), new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                    if (!success) {
                        // Only failures are reported; success is silent.
                        Toast.makeText(appContext, message != null ? message : appContext.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // The base handler pops the attribute screen or finishes the activity.
        if (!isDestroyed()) {
            super.onBackPressed();
        }
    }
}
