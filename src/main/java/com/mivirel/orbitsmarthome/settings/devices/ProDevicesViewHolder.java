/*
 * Binds one row of a list of timers and routes taps on that row. onBind fills the row from a Timer
 * and from Model lookups: it highlights the active timer, loads the image, finds the owner's name,
 * and sets the address and a fixed model label. It also stores the timer id and the selection mode
 * that onClick later reads. In selection mode a tap toggles that timer through
 * OnTimerSelectionToggledListener; otherwise it asks the settings listener to show a settings page
 * for that timer.
 */
package com.mivirel.orbitsmarthome.settings.devices;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.model.User;
import com.mivirel.orbitsmarthome.settings.SettingsFragment;

import java.lang.ref.WeakReference;

class ProDevicesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	/**
	 * Copied from the last onBind call. It decides which listener onClick uses.
	 */
	private boolean mInSelectionMode;

	private OnTimerSelectionToggledListener mTimerSelectionToggledListener;
	private View mContainerView;
	private View mClickContainerView;
	private RoundedImageView mDeviceImageView;
	private TextView mDeviceImageStatus;
	private TextView mOwnerName;
	private TextView mDeviceAddress;
	private TextView mDeviceModel;
	private ImageView mRowEndImageView;
	/**
	 * Held weakly, so a row never keeps the settings listener alive. onClick checks that the
	 * listener is still present before calling it.
	 */
	private WeakReference<SettingsFragment.OnShowSettingsOptionListener> mListenerWeakReference;
	private String mTimerId;

	ProDevicesViewHolder(final View itemView, final WeakReference<SettingsFragment.OnShowSettingsOptionListener> listenerWeakReference,
			OnTimerSelectionToggledListener timerSelectionToggledListener) {
		super(itemView);
		mListenerWeakReference = listenerWeakReference;
		mTimerSelectionToggledListener = timerSelectionToggledListener;
		mContainerView = itemView.findViewById(R.id.device_row_container);
		mClickContainerView = itemView.findViewById(R.id.device_row_selectable_container);
		mDeviceImageView = (RoundedImageView) itemView.findViewById(R.id.timer_image_view);
		// These views are looked up inside the row container, while the image and clickable
		// container are looked up from itemView.
		mDeviceImageStatus = (TextView) mContainerView.findViewById(R.id.device_image_status);
		mOwnerName = (TextView) mContainerView.findViewById(R.id.owner_name);
		mDeviceAddress = (TextView) mContainerView.findViewById(R.id.device_address);
		mDeviceModel = (TextView) mContainerView.findViewById(R.id.device_model);
		mRowEndImageView = (ImageView) mContainerView.findViewById(R.id.row_end_image);
	}

	void onBind(Timer timer, boolean inSelectionMode, boolean isSelected) {
		Resources resources = itemView.getResources();
		Context context = itemView.getContext();
		// A null timer fails at once with a message, instead of failing later on the first timer
		// getter.
		if (timer == null) {
			throw new NullPointerException("Timer cannot be null in pro list view.");
		}

		mClickContainerView.setOnClickListener(this);
		Timer activeTimer = Model.getInstance().hasActiveTimer() ? (Timer) Model.getInstance().getActiveTimer() : null;
		// Ids are compared ignoring case. Only the row of the model's active timer gets the yellow
		// background and accent border, and every other row has both reset, because a recycled row
		// may carry the highlight from an earlier bind.
		if (activeTimer != null && timer.getId().equalsIgnoreCase(activeTimer.getId())) {
			mContainerView.setBackgroundColor(ContextCompat.getColor(context, R.color.yellow_highlight));
			mDeviceImageView.setBorderColor(ContextCompat.getColor(context, R.color.accent));
		} else {
			mContainerView.setBackground(null);
			mDeviceImageView.setBorderColor(ContextCompat.getColor(context, R.color.white));
		}
		// The image source is chosen in order: a non-empty URL is loaded asynchronously through
		// Ion and set only if a bitmap arrives; otherwise a bitmap already on the timer is used;
		// otherwise the placeholder drawable is shown.
		if (timer.getURL() != null && timer.getURL().length() > 0) {
			Ion.with(itemView.getContext()).load(timer.getURL()).asBitmap().setCallback(new FutureCallback<Bitmap>() {
				@Override
				public void onCompleted(Exception e, Bitmap result) {
					if (result != null) {
						mDeviceImageView.setImageBitmap(result);
					}
				}
			});
		} else if (timer.getImage() != null) {
			mDeviceImageView.setImageBitmap(timer.getImage());
		} else {
			mDeviceImageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.timer_image_placeholder));
		}
		mDeviceImageStatus.setText(timer.getTimerStatus().getRunModeString());
		// The name is cleared first, so it stays blank unless a user listed for this timer has the
		// id stored as the timer's user id.
		mOwnerName.setText("");
		for (User user : Model.getInstance().getUsersForTimer(timer.getId())) {
			if (user.getId().equalsIgnoreCase(timer.getUserId())){
				mOwnerName.setText(resources.getString(R.string.device_user_name_format, user.getFirstName(), user.getLastName()));
				break;
			}
		}

		TimerAddress address = timer.getAddress();
		mDeviceAddress.setText(address.toString());

		//The model name is hard coded here.
		mDeviceModel.setText(resources.getString(R.string.device_model, resources.getString(R.string.pairing_landing_hrc_400_g1)));
		// In selection mode the end of the row shows a check mark when selected and nothing when
		// not. Outside selection mode it always shows a chevron.
		if (inSelectionMode) {
			if(isSelected) {
				mRowEndImageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.check_mark_large));
			} else {
				mRowEndImageView.setImageDrawable(null);
			}
		} else{
			mRowEndImageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.chevron_right));
		}


		mTimerId = timer.getId();
		mInSelectionMode = inSelectionMode;
	}

	@Override
	public void onClick(final View v) {
		if (mInSelectionMode) {
			if(mTimerSelectionToggledListener != null) {
				mTimerSelectionToggledListener.onTimerSelectionToggled(mTimerId);
			}
		} else if (mListenerWeakReference.get() != null) {
			// The settings listener receives the fixed value 11, this row's timer id, and 0.
			mListenerWeakReference.get().onShowSettings(11, mTimerId, 0);
		}
	}

	/**
	 * Implemented by whoever owns selection state. It receives the id of the tapped timer and
	 * decides what toggling means.
	 */
	interface OnTimerSelectionToggledListener{
		void onTimerSelectionToggled(String timerId);
	}
}
