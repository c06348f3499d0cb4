/*
 * Shows and edits the settings of one timer whose ID travels in the fragment arguments, reading
 * and writing it through the Model singleton. The views are filled on every resume by setupViews,
 * which also lists the other users who share the timer. On pause, updateTimer sends a new timer
 * carrying the edited name and then reloads programs. Opening the photo picker takes a detour
 * through the storage permission: the permission result sets a flag that the next onResume
 * consumes. The host activity must implement OnTimerChangedListener, which onAttach enforces, and
 * some clicks also cast it to SettingsFragment.OnShowSettingsOptionListener.
 */
package com.mivirel.orbitsmarthome.settings.devices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.User;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;
import com.mivirel.orbitsmarthome.onboarding.setup.LiteOnboardingZoneSetupActivity;
import com.mivirel.orbitsmarthome.settings.SettingsFragment;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.dialogs.PixioPhotoPickerDialogFragment;
import com.mivirel.orbitsmarthome.shared.views.OrbitRadialView;

import java.lang.ref.WeakReference;
import java.util.List;

public class DevicesEditFragment extends Fragment
    implements OrbitRadialView.OnItemSelectedListener, Toolbar.OnMenuItemClickListener,
        View.OnClickListener {

    /**
     * Bundle key that newInstance writes the timer ID under and getTimerId reads it back from.
     */
    private static final String TIMER_ID_KEY = "TIMER_ID_KEY";
  /**
   * Tag under which showPhotoPicker adds the picker dialog to the activity's support fragment
   * manager.
   */
  private static final String PHOTO_PICKER_FRAGMENT_TAG = "devicephotopicker";

  /**
   * Set by onRequestPermissionsResult and consumed by onResume. It is cleared before the picker is
   * shown, so each grant opens the picker at most once. If onResume finds no view or no timer, the
   * flag stays set for the next resume.
   */
  private boolean mShouldShowPhotoPicker = false;

  /**
   * Host activity, assigned in onAttach and cleared in onDetach. It is non-null only while the
   * fragment is attached.
   */
  private OnTimerChangedListener mTimerChangedListener;

  /**
   * The timer ID goes into the arguments rather than a field, so getTimerId still finds it when
   * Android recreates the fragment from its saved arguments.
   */
  public static DevicesEditFragment newInstance(String timerID) {
    DevicesEditFragment fragment = new DevicesEditFragment();
    Bundle args = new Bundle();
    args.putString(TIMER_ID_KEY, timerID);
    fragment.setArguments(args);
    return fragment;
  }

  public DevicesEditFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * The timer is looked up again on every resume, so the fields show the model's current values
   * rather than those from view creation. Nothing is filled if the view or the timer is missing.
   */
  @Override
  public void onResume() {
      super.onResume();
      View view = getView();
      BaseTimer timer = Model.getInstance().getTimerById(getTimerId());
      if (view != null && timer != null) {
          setupViews(view, timer);
          if (mShouldShowPhotoPicker) {
              mShouldShowPhotoPicker = false;
              showPhotoPicker();
          }
      }
  }

  /**
   * Each pause pushes the edited name to the model. The null callback is handed on to
   * loadPrograms, so nobody is told when the save finishes.
   */
  @Override
  public void onPause() {
    super.onPause();
    updateTimer(null);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Only the toolbar is set up here; the field values are filled later in onResume through
    // setupViews.
    View view = inflater.inflate(R.layout.fragment_devices_edit,
        container, false);
    BaseTimer timer = null;
    try {
      // If the lookup throws, the bare inflated view is returned, without a toolbar title, menu
      // listener or navigation listener.
      timer = Model.getInstance().getTimerById(getTimerId());
    } catch (Exception e) {
      return view;
    }

    Toolbar toolbar = (Toolbar) view.findViewById(R.id.settings_devices_toolbar);
    toolbar.setTitle(R.string.devices_title);
    toolbar.setOnMenuItemClickListener(this);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The navigation click can arrive after detach, when getActivity() returns null.
        if (getActivity() != null) {
          getActivity().onBackPressed();
        }
      }
    });
    // A missing timer is only logged to Crashlytics. The screen still opens, and onResume then
    // leaves the fields empty.
    if (timer == null) {
      Crashlytics.logException(new RuntimeException("Null timer in settings"));
    }
    return view;
  }

  @Override // From Fragment
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // If all goes well, it will now open PixioPhotoPickerDialogFragment
    if (PixioPhotoPickerDialogFragment.onRequestPermissionsResult(getActivity(), requestCode,
        permissions, grantResults)) {
        mShouldShowPhotoPicker = true;
    }
    else {
      // Requests that the picker's handler does not claim go to the base Fragment implementation.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Fills every field from the given timer and wires its click targets to onClick. It is called
   * from onResume and again after a user's access is revoked. Null arguments make it a no-op,
   * which covers a timer that has vanished from the model.
   */
  private void setupViews(final View view, BaseTimer baseTimer) {
    if (view == null || baseTimer == null) {
      return;
    }
    final RoundedImageView deviceImage = (RoundedImageView) view.findViewById(R.id.device_image_view);
    // An in-memory bitmap takes precedence over the URL. A null or empty URL leaves the image view
    // untouched.
    if (baseTimer.getImage() != null) {
      deviceImage.setImageBitmap(baseTimer.getImage());
    } else if (baseTimer.getURL() != null && baseTimer.getURL().length() > 0)
    {
      Ion.with(getContext()).load(baseTimer.getURL()).asBitmap()
          .setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap result) {
              // A failed Ion load delivers a null bitmap, which leaves the current image in place.
              if (result != null)
                deviceImage.setImageBitmap(result);
            }
          });
    }
    // Taps on the image go to onClick, which checks the storage permission before opening the
    // picker.
    view.findViewById(R.id.device_image_container).setOnClickListener(this);

    EditText label = (EditText) view.findViewById(R.id.settings_devices_name);
    label.setText(baseTimer.getName());
    TextView address = (TextView) view.findViewById(R.id.settings_devices_address);
    // getAddress() must be non-null here, because toString() on null throws a
    // NullPointerException.
    address.setText(baseTimer.getAddress().toString());
    address.setOnClickListener(this);

    showAuthenticatedUsers(view, baseTimer);

    TextView mConnectionStatusTextView = (TextView) view
        .findViewById(R.id.settings_devices_last_connected);
    TextView macAddressTextView = (TextView) view
        .findViewById(R.id.settings_devices_mac);
    TextView firmwareVersionTextView = (TextView) view
        .findViewById(R.id.settings_devices_firmware_version);
    TextView hardwareVersionTextView = (TextView) view
        .findViewById(R.id.settings_devices_hardware_version);
    TextView wifiVersionTextView = (TextView) view
        .findViewById(R.id.settings_devices_wifi_version);
    View makeActive = view.findViewById(R.id.settings_devices_control_button_container);
    TextView removeTimerTextView = (TextView) view.findViewById(R.id.settings_devices_remove_text);
    View remove = view.findViewById(R.id.settings_devices_remove);
    // These sections are hidden on every call, whatever kind of timer is shown.
    view.findViewById(R.id.settings_devices_restrictions).setVisibility(View.GONE);
    makeActive.setVisibility(View.GONE);
    mConnectionStatusTextView.setVisibility(View.GONE);
    macAddressTextView.setVisibility(View.GONE);
    firmwareVersionTextView.setVisibility(View.GONE);
    hardwareVersionTextView.setVisibility(View.GONE);
    wifiVersionTextView.setVisibility(View.GONE);
    remove.setVisibility(View.GONE);
    view.findViewById(R.id.timer_run_mode_layout).setVisibility(View.GONE);
      view.findViewById(R.id.smart_watering_enable_layout).setVisibility(View.GONE);
      view.findViewById(R.id.settings_reset_device_connection).setVisibility(View.GONE);
      view.findViewById(R.id.settings_devices_grant_access_button_container).setVisibility(View.GONE);

      // The stations row stays visible with its arrow, and its taps go to the stations case in
      // onClick.
      view.findViewById(R.id.device_stations_arrow).setVisibility(View.VISIBLE);
      view.findViewById(R.id.settings_devices_stations).setOnClickListener(this);

    // Only the red button in the confirmation dialog calls deleteTimer; the cancel button gets no
    // listener.
    removeTimerTextView.setText(getString(R.string.delete_timer));
    removeTimerTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(),
                    "account", "confirmation", "deauthorization");
            builder.setTitleId(R.string.are_you_sure_title)
                    .setMessageId(R.string.are_you_sure_delete_device)
                    .addButton(R.string.cancel, null)
                    .addButton(R.string.device_deauthorize,
                                R.color.background_dialog_red, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        deleteTimer();
                                    }
                    });
            builder.show();
        }
    });

    // The timer builds the connected-stations text itself, using the activity as its context.
    TextView stationsText = (TextView) view.findViewById(R.id.settings_devices_stations_text);
    stationsText.setText(baseTimer.getStationsConnectedString(getActivity()));
  }

    /**
     * Builds one row for each user with access to the timer, skipping the current user. The
     * container is emptied first, so repeated calls from setupViews do not stack duplicate rows.
     * When the list is empty, the method returns without touching the container.
     */
    private void showAuthenticatedUsers(View view, BaseTimer baseTimer)
    {
        List<User> users = Model.getInstance().getUsersForTimer(baseTimer.getId());
        if (users.size() > 0)
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            LinearLayout parent = (LinearLayout) view.findViewById(R.id.owner_info_editing_container);
            parent.removeAllViews();
            // Model.getUser() must return a user here, or the getId() call throws.
            String currentUserId = Model.getInstance().getUser().getId();
            for (final User user : users)
            {
                // IDs are compared ignoring case, so an ID that differs from the current user's
                // only in letter case is also skipped.
                if (!user.getId().equalsIgnoreCase(currentUserId))
                {
                    inflateUserRow(inflater, parent, user, new View.OnClickListener() {
                            @Override
                            public void onClick(View view)
                            {
                                OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(),
                                                "devices", "confirmation", "revoke_access");
                                builder.setMessageId(R.string.device_dialog_remove_access);
                                builder.addButton(R.string.cancel, null);
                                builder.addButton(R.string.device_remove_access,
                                        R.color.background_dialog_red, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Revokes this one user's access to this timer. A
                                                // failed request shows nothing.
                                                Model.getInstance().removeAuthorization(getTimerId(),
                                                                                        user.getId(),
                                                                                        new Model.ModelNetworkCallback() {
                                                    @Override
                                                    public void onNetworkRequestFinished(boolean success, @Nullable String errorDescription) {
                                                        Activity activity = getActivity();
                                                        // The fragment may be gone when the network reply
                                                        // arrives. The toast and the reload run only when the
                                                        // request succeeded, while it is attached and its
                                                        // activity is alive.
                                                        if (success && !isDetached() && activity != null && !activity.isDestroyed()) {
                                                            Toast.makeText(activity, R.string.device_remove_success, Toast.LENGTH_SHORT).show();
                                                            Model.getInstance().loadUsersForDevice(getTimerId(), new Model.ModelNetworkCallback() {
                                                                @Override
                                                                public void onNetworkRequestFinished(boolean success, @Nullable String errorDescription) {
                                                                    // The reload's success flag is ignored. The screen
                                                                    // is rebuilt whenever the view still exists, and
                                                                    // setupViews returns early if the timer is no longer
                                                                    // in the model.
                                                                    View view = getView();
                                                                    if (view != null)
                                                                        setupViews(view, Model.getInstance().getTimerById(getTimerId()));
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                builder.show();
                            }
                        });
                }                           
            }
        }
    }

  /**
   * The row is inflated with attachToRoot false and then added explicitly. The name comes from a
   * format string that takes the first and last name. The business-name line is hidden when the
   * business name is null or empty.
   */
  private void inflateUserRow(LayoutInflater inflater, ViewGroup parent,
        User user, View.OnClickListener clickListener)
  {
    View cell = inflater.inflate(R.layout.view_devices_owner_info, parent, false);
    parent.addView(cell);
    ((TextView) cell.findViewById(R.id.settings_devices_owner_name))
        .setText(getString(R.string.device_user_name_format,
                user.getFirstName(), user.getLastName()));
      ((TextView) cell.findViewById(R.id.settings_devices_owner_email)).setText(user.getEmail());

    if (user.getBusinessName() != null && user.getBusinessName().length() > 0) {
      ((TextView) cell.findViewById(R.id.settings_devices_owner_business_name))
          .setText(user.getBusinessName());
    } else {
      cell.findViewById(R.id.settings_devices_owner_business_name).setVisibility(View.GONE);
    }
    ((TextView) cell.findViewById(R.id.settings_devices_delete_access_button))
        .setOnClickListener(clickListener);
    ((TextView) cell.findViewById(R.id.settings_devices_delete_access_button))
        .setText(R.string.device_remove_access);
  }

  /**
   * Index 0 maps to "off" and every other index to "auto". For example, index 1 sends "auto". The
   * mode is sent at once for this timer.
   */
  @Override
  public void onItemSelected(int index) {
    Model model = Model.getInstance();
    String mode = index == 0 ? "off" : "auto";
    model.sendTimerModeChanged(getTimerId(), mode);
  }

  /**
   * Fails fast at attach time. A host that does not implement the interface gets a
   * ClassCastException whose message names the context.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      mTimerChangedListener = (OnTimerChangedListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnTimerChangedListener");
    }
  }

  @Override
  public void onDetach() {
    // Cleared so that the fragment no longer refers to the departed host. Code that runs after
    // this point finds it null.
    mTimerChangedListener = null;
    super.onDetach();
  }

    /**
     * Requires arguments, as set by newInstance, because getArguments() returning null would throw
     * here. Returns null when the key is absent.
     */
    public String getTimerId() {
        return getArguments().getString(TIMER_ID_KEY, null);
    }

  /**
   * Saves the name typed in the EditText. When no timer with this ID exists, nothing is sent and
   * the callback is never invoked.
   */
  public void updateTimer(final Model.ModelNetworkCallback callback) {
    Model model = Model.getInstance();
    BaseTimer oldTimer = model.getTimerById(getTimerId());
    if (oldTimer != null) {
      // A new LiteTimer is filled from the stored timer and the name is set on that new object,
      // not on oldTimer.
      BaseTimer timer = new LiteTimer();
      timer.updateTimerAndZones(oldTimer);
      View view = getView();
      if (view != null) {
        String name = ((EditText) view.findViewById(R.id.settings_devices_name)).getText()
            .toString();
        // When there is no view, the name copied from oldTimer is sent unchanged.
        timer.setName(name);
      }
      model.updateTimer(timer, new Model.ModelNetworkCallback() {
          @Override
          public void onNetworkRequestFinished(boolean success,
                                               @Nullable String errorDescription) {
              // Only a failure with a non-empty error text is shown, and only while the fragment
              // has an activity.
              if (!success && getActivity() != null && errorDescription != null &&
                  errorDescription.length() != 0) {
                  Toast.makeText(getActivity(), errorDescription, Toast.LENGTH_LONG).show();
              }
              // Programs are reloaded after both success and failure, and the caller's callback,
              // which may be null, goes to that reload.
              Model.getInstance().loadPrograms(callback);
          }
      });
    }
  }


  /**
   * The setup item starts the zone setup activity with the boolean extra "setup timer" set to
   * true. Any other item returns false, leaving it for other handlers.
   */
  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    boolean handled = true;
    switch (menuItem.getItemId()) {
      case R.id.action_devices_setup: {
        Intent intent = new Intent(getActivity(), LiteOnboardingZoneSetupActivity.class);
        intent.putExtra("setup timer", true);
        getActivity().startActivity(intent);
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    return handled;
  }

  /**
   * Deletes the timer behind a non-cancelable progress dialog. The callback has three outcomes. A
   * failure shows a toast. A success that leaves no timers opens onboarding and finishes the
   * activity. Any other success goes back, but only if the activity is alive and the fragment is
   * attached. When the activity is gone, none of these has a visible effect.
   */
  private void deleteTimer() {
      Crashlytics.log("Deleting user's timer");
      // This runs from a dialog click while attached, so the activity context is available here
      // for building the dialog.
      final Context context = getActivity();
      final ProgressDialog dialog = new ProgressDialog(context, R.style.AppTheme_AlertDialog);
      dialog.setTitle(context.getString(R.string.device_please_wait));
      dialog.setMessage(context.getString(R.string.device_deleting));
      dialog.setIndeterminate(true);
      dialog.setCancelable(false);
      dialog.show();
      // The callback reaches the dialog only through a weak reference, so a pending request does
      // not hold it strongly.
      final WeakReference<ProgressDialog> dialogHolder = new WeakReference<>(dialog);
      Model.getInstance().deleteTimer(Model.getInstance().getTimerById(getTimerId()),
          new Model.ModelNetworkCallback() {
              @Override
              public void onNetworkRequestFinished (boolean success, @Nullable String errorDescription){
              // Dismisses the dialog only if it still exists and is showing.
              if (dialogHolder.get() != null && dialogHolder.get().isShowing()) {
                  dialogHolder.get().dismiss();
              }
              final Activity activity = getActivity();
              if (!success && activity != null) {
                  Toast.makeText(activity, R.string.device_delete_error, Toast.LENGTH_LONG).show();
              }
              else if (Model.getInstance().getTimerCount() == 0) {
                  if (activity != null) {
                      Intent intent = new Intent(activity, OnboardingActivity.class);
                      activity.startActivity(intent);
                      activity.finish();
                  }
              }
                  else if (activity != null && !activity.isDestroyed() && !isDetached()) {
                      activity.onBackPressed();
                  }
              }
          });
  }

  /**
   * Dispatches on the ID of the clicked view. Views whose ID matches no case are ignored.
   */
  @Override
  public void onClick(final View view) {
    switch (view.getId()) {
        case R.id.device_image_container:
            // When the permission is already granted the picker opens now. Otherwise the answer
            // arrives in onRequestPermissionsResult, and the picker opens on the next resume.
            if (PixioPhotoPickerDialogFragment.checkStoragePermission(this)) {
                showPhotoPicker();
            }
            break;
      case R.id.settings_devices_address:
        // Hands the timer ID to the host. The listener is set only while the fragment is attached.
        mTimerChangedListener.onAddressPickerClicked(getTimerId());
        break;
      case R.id.settings_devices_control_button: {
        new OrbitAlertDialogBuilder(getActivity(), "devices", "confirmation", "control_timer")
            .setTitleId(R.string.device_dialog_title_control_this_timer)
            .setMessageId(R.string.device_dialog_body_control_this_timer)
            .addButton(R.string.cancel, null)
            .addButton(R.string.device_dialog_button_control_timer,
                R.color.background_dialog_blue, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      // On confirmation, this makes the timer active, marks the clicked view as
                      // the current one, disables the view and greys its button container.
                      BaseTimer timer = Model.getInstance().getTimerById(getTimerId());
                      if (timer != null)
                        Model.getInstance().setActiveTimerId(getActivity(), timer.getId());
                        ((TextView) view).setText(R.string.device_current_active);
                        ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(),
                            R.color.text_gray));
                        view.setOnClickListener(null);
                        view.setClickable(false);

                        View activeView = getView();
                        if (activeView != null)
                            activeView.
                                findViewById(R.id.settings_devices_control_button_container).
                                       setBackground(ContextCompat.
                                            getDrawable(activeView.getContext(),
                                                R.drawable.green_button_white_border_disabled));

                        FragmentManager fragmentManager = getFragmentManager();
                        // Pops every back-stack entry one at a time, synchronously, until the
                        // stack is empty, before the host is told that the timer changed.
                        while (fragmentManager.getBackStackEntryCount() != 0) {
                            fragmentManager.popBackStackImmediate();
                        }
                        mTimerChangedListener.onTimerChanged();
                        if (timer != null)
                            Toast.makeText(getActivity(),
                                    getString(R.string.device_now_active, timer.getName()),
                                        Toast.LENGTH_SHORT).show();
                        // Reloads the data tied to the newly active timer, with no completion
                        // callback.
                        Model.getInstance().loadActiveTimerExtraThings(null);
                    }
                }).show();
        break;
      }
        case R.id.settings_devices_grant_access_button:
        {
            BaseTimer timer = Model.getInstance().getTimerById(getTimerId());
            if (timer != null)
            {
                // Assumes the host also implements OnShowSettingsOptionListener; the cast throws
                // ClassCastException otherwise. The same cast appears in the restrictions and
                // stations cases.
                SettingsFragment.OnShowSettingsOptionListener listener = (SettingsFragment.OnShowSettingsOptionListener)
                        getActivity();
                listener.onShowSettings(10, timer.getId(), 0);
            }
            break;
        }
      case R.id.settings_reset_device_connection: {
          OrbitAlertDialogBuilder builder =
                  new OrbitAlertDialogBuilder(getActivity(), "devices", "confirmation",
                          "reset_device_connection");
          builder.setTitleId(R.string.device_reset_connection)
                  .setMessageId(R.string.device_reset_connection_message)
                  .addButton(R.string.cancel, null)
                  .addButton(R.string.device_reset, new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          // Runs only after the user confirms in the dialog.
                          sendResetDeviceConnection();
                      }
                  });
          builder.show();
          break;
      }
      case R.id.settings_devices_restrictions: {
        BaseTimer timer = Model.getInstance().getTimerById(getTimerId());
        if (timer != null) {
          SettingsFragment.OnShowSettingsOptionListener listener = (SettingsFragment.OnShowSettingsOptionListener)
              getActivity();
          listener.onShowSettings(4, timer.getId(),
                  0);
        }
        break;
      }
      case R.id.settings_devices_stations: {
          BaseTimer timer = Model.getInstance().getTimerById(getTimerId());
          if (timer != null)
          {
              SettingsFragment.OnShowSettingsOptionListener listener = (SettingsFragment.OnShowSettingsOptionListener)
                      getActivity();
              listener.onShowSettings(8, timer.getId(),
                      0);
            }
          break;
      }
      // This removeAuthorization overload takes only the timer ID. On success it shows a toast,
      // reloads the timers and then goes back. A failure is silent.
      case R.id.settings_devices_delete_access_button:
      {
          OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(),
                  "devices", "confirmation", "revoke_access");
          builder.setMessageId(R.string.device_dialog_remove_access);
          builder.addButton(R.string.cancel, null);
          builder.addButton(R.string.device_remove_access,
                  R.color.background_dialog_red, new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          Model.getInstance().removeAuthorization(getTimerId(),
                                  new Model.ModelNetworkCallback() {
                              @Override
                              public void onNetworkRequestFinished(boolean success, @Nullable String errorDescription) {
                                  Activity activity = getActivity();
                                  if (success && activity != null && !activity.isDestroyed()) {
                                      Toast.makeText(activity, R.string.device_remove_success, Toast.LENGTH_SHORT).show();
                                      // The reload's result is ignored, and the screen goes back
                                      // whenever the activity is still alive.
                                      Model.getInstance().reloadTimers(new Model.ModelNetworkCallback() {
                                          @Override
                                          public void onNetworkRequestFinished(boolean success, @Nullable String errorDescription) {
                                              Activity activity = getActivity();
                                              if (activity != null && !activity.isDestroyed()) {
                                                  activity.onBackPressed();
                                              }
                                          }
                                      });
                                  }
                              }
                          });
                      }
                  });
          builder.show();
          break;
      }
    }
  }

  private void sendResetDeviceConnection() {
      // The reset is sent only if the timer still exists in the model.
      BaseTimer timer = Model.getInstance().getTimerById(getTimerId());
      if (timer != null) {
          Model.getInstance().sendResetConnection(timer.getId());
      }
  }

    /* Now that we have permission, we are ready */
    private void showPhotoPicker() {
        // A null photo is ignored. A chosen photo is set on the stored timer, saved through the
        // single-argument updateTimer, and shown at once if the view exists. The timer lookup must
        // succeed, or setImage throws. getActivity() must be non-null when this runs.
        PixioPhotoPickerDialogFragment.newInstance("devices").
                setOnPhotoPickedListener(new PixioPhotoPickerDialogFragment.OnPhotoPickedListener()
        {
            @Override
            public void onPicked(@Nullable Bitmap photo) {
                if (photo != null) {
                    BaseTimer timer = Model.getInstance().getTimerById(getTimerId());
                    timer.setImage(photo);
                    Model.getInstance().updateTimer(timer);
                    if (getView() != null) {
                        ((RoundedImageView) getView().findViewById(R.id.device_image_view)).
                                setImageBitmap(photo);
                    }

                }
            }
        }).show(getActivity().getSupportFragmentManager(),
                PHOTO_PICKER_FRAGMENT_TAG);
    }

  /**
   * Callbacks the host activity must provide. onTimerChanged follows a switch of the active timer,
   * and onAddressPickerClicked receives the ID of the timer whose address was tapped.
   */
  public interface OnTimerChangedListener {
    void onTimerChanged();

    void onAddressPickerClicked(String timerID);
  }

}
