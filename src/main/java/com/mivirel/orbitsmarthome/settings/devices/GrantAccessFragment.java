/*
 * Runs a screen where the user either asks the server for a six-character access code for the
 * device in the "device_id" argument, or types in a code received from someone else and submits
 * it. Six single-character EditText boxes make up the code. Their text watchers move focus forward
 * and call changeButton, which switches the one button between the generate and submit labels.
 * onClick picks the action by comparing the button's current label. mCodeGenerated is set once a
 * code is requested, and from then on the watchers ignore changes, so filling the boxes with the
 * server's code does not flip the button back to submit.
 */
package com.mivirel.orbitsmarthome.settings.devices;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;

import org.json.JSONObject;

/**
 * Allows a user to create and send an auth code, or to enter an auth code sent by another user.
 */

public class GrantAccessFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener,
		View.OnLongClickListener {
	private EditText mCharOne;
	private EditText mCharTwo;
	private EditText mCharThree;
	private EditText mCharFour;
	private EditText mCharFive;
	private EditText mCharSix;
	/**
	 * True from the moment a code is requested until that request fails. While true, every text
	 * watcher does nothing.
	 */
	private boolean mCodeGenerated;
	/**
	 * The label strings are read once in onCreateView and compared in onClick and changeButton.
	 * The button's label is the only record of which mode the screen is in.
	 */
	private String mGenerateAccessCodeText;
	private String mSubmitAccessCodeText;

	private TextView mGenerateCodeButtonText;

	/**
	 * The device id is kept only in the arguments bundle, and both network calls in onClick read
	 * it back from there.
	 */
	public static GrantAccessFragment newInstance(final String deviceId) {
		GrantAccessFragment fragment = new GrantAccessFragment();
		Bundle args = new Bundle();
		args.putString("device_id", deviceId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The view fields are cleared here, so network callbacks that arrive later can find
		// mCharOne null. The error branch of the generate callback checks for this.
		mCharOne = null;
		mCharTwo = null;
		mCharThree = null;
		mCharFour = null;
		mCharFive = null;
		mCharSix = null;
		mGenerateCodeButtonText = null;
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_grant_access, container, false);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.grant_access_toolbar);
		toolbar.setTitle(R.string.grant_access_toolbar_title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
		});

		// Every time the view is recreated, the screen goes back to entry mode.
		mCodeGenerated = false;
		mGenerateAccessCodeText = this.getString(R.string.generate_access_code_button);
		mSubmitAccessCodeText = this.getString(R.string.submit_access_code_button);
		mCharOne = (EditText) rootView.findViewById(R.id.code_char_one);
		mCharTwo = (EditText) rootView.findViewById(R.id.code_char_two);
		mCharThree = (EditText) rootView.findViewById(R.id.code_char_three);
		mCharFour = (EditText) rootView.findViewById(R.id.code_char_four);
		mCharFive = (EditText) rootView.findViewById(R.id.code_char_five);
		mCharSix = (EditText) rootView.findViewById(R.id.code_char_six);
		mGenerateCodeButtonText = (TextView) rootView.findViewById(R.id.generate_access_code_button_text);
		mGenerateCodeButtonText.setOnClickListener(this);
		setupCodeBox(mCharOne);
		mCharOne.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
				if (!mCodeGenerated) {
					// count is the number of characters just inserted. For 1 (a typed character),
					// focus moves to the next box. For 0 (a deletion), focus stays put. For any
					// larger insertion, the method returns before changeButton runs.
					switch (count) {
						case 1:
							mCharTwo.requestFocus();
							break;
						case 0:
							break;
						default:
							return;
					}
					changeButton();
				}
			}

			@Override
			public void afterTextChanged(final Editable editable) {

			}
		});
		setupCodeBox(mCharTwo);
		mCharTwo.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
				if (!mCodeGenerated) {
					switch (count) {
						case 1:
							mCharThree.requestFocus();
							break;
						case 0:
							break;
						default:
							return;
					}
					changeButton();
				}
			}

			@Override
			public void afterTextChanged(final Editable editable) {

			}
		});
		setupCodeBox(mCharThree);
		mCharThree.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
				if (!mCodeGenerated) {
					switch (count) {
						case 1:
							mCharFour.requestFocus();
							break;
						case 0:
							break;
						default:
							return;
					}
					changeButton();
				}
			}

			@Override
			public void afterTextChanged(final Editable editable) {

			}
		});
		setupCodeBox(mCharFour);
		mCharFour.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
				if (!mCodeGenerated) {
					switch (count) {
						case 1:
							mCharFive.requestFocus();
							break;
						case 0:
							break;
						default:
							return;
					}
					changeButton();
				}
			}

			@Override
			public void afterTextChanged(final Editable editable) {

			}
		});
		setupCodeBox(mCharFive);
		mCharFive.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
				if (!mCodeGenerated) {
					switch (count) {
						case 1:
							mCharSix.requestFocus();
							break;
						case 0:
							break;
						default:
							return;
					}
					changeButton();
				}
			}

			@Override
			public void afterTextChanged(final Editable editable) {

			}
		});
		setupCodeBox(mCharSix);
		mCharSix.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
				if (!mCodeGenerated) {
					switch (count) {
						case 1:
							// When the last box is filled, the keyboard is hidden and focus is
							// dropped instead of moving forward. This box has no next box.
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mCharSix.getWindowToken(), 0);
							mCharSix.clearFocus();
							mCharSix.setSelected(false);
							// hide keyboard
							break;
						case 0:
							break;
						default:
							return;
					}
					changeButton();
				}
			}

			@Override
			public void afterTextChanged(final Editable editable) {
				// Do nothing
			}
		});
		return rootView;
	}

	private void setupCodeBox(final EditText codeCharacterEditText) {
		// Each box shares the fragment's click, focus, key and long-press handlers. Those handlers
		// tell the boxes apart by view id.
		codeCharacterEditText.setOnClickListener(this);
		codeCharacterEditText.setOnFocusChangeListener(this);
		codeCharacterEditText.setOnKeyListener(this);
		codeCharacterEditText.setOnLongClickListener(this);
	}

	@Override
	public void onClick(final View view) {
		// The six box ids share one branch. The button is the only other view handled here.
		switch (view.getId()) {
			case R.id.code_char_one:
			case R.id.code_char_two:
			case R.id.code_char_three:
			case R.id.code_char_four:
			case R.id.code_char_five:
			case R.id.code_char_six:
				EditText charView = (EditText) view;
				// Tapping an empty box sends focus to the first empty box. This keeps entry in
				// order, so a tap on box four while box two is empty lands on box two.
				if (charView.length() == 0) {
					focusFirstEmptyChar();
				}
				break;
			case R.id.generate_access_code_button_text:
				// If the button shows the generate label, a code is requested. Any other label,
				// including the submit label, leads to validation and submit.
				if (mGenerateCodeButtonText.getText().toString().equalsIgnoreCase(mGenerateAccessCodeText)) {
					// The boxes and the button are locked before the request, so nothing can be
					// edited or pressed twice while it is pending.
					mCodeGenerated = true;
					mCharOne.setEnabled(false);
					mCharTwo.setEnabled(false);
					mCharThree.setEnabled(false);
					mCharFour.setEnabled(false);
					mCharFive.setEnabled(false);
					mCharSix.setEnabled(false);
					mGenerateCodeButtonText.setClickable(false);
					mGenerateCodeButtonText.setEnabled(false);
					mGenerateCodeButtonText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_gray));
					// This is a SecureModelNetworkCallback, so the reply arrives as a JSONObject,
					// and the code is read from its "authorization_code" field.
					Model.getInstance().generateDeviceAuthorizationCode(this.getArguments().getString("device_id"), new Model
							.SecureModelNetworkCallback() {
						@Override
						public void onNetworkRequestFinished(final boolean success, @Nullable final JSONObject message) {
							if (success && message != null) {
								String code = message.optString("authorization_code", null);
								if (code != null) {
									ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context
											.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText(getString(R.string.device_access_code), code);
									clipboard.setPrimaryClip(clip);
									// The code is copied to the clipboard and shown in a toast
									// before the boxes are filled. Because mCodeGenerated is
									// already true, filling them fires watchers that do nothing.
									Toast.makeText(getContext(), getString(R.string.device_authorization_generated, code), Toast.LENGTH_LONG).show();
									setCodeCharacters(code);
								}
							} else if (mCharOne != null) {
								// When the request fails, the boxes and the button are unlocked
								// and mCodeGenerated is reset, so the screen is back in normal
								// entry mode.
								mCharOne.setEnabled(true);
								mCharTwo.setEnabled(true);
								mCharThree.setEnabled(true);
								mCharFour.setEnabled(true);
								mCharFive.setEnabled(true);
								mCharSix.setEnabled(true);
								mGenerateCodeButtonText.setClickable(true);
								mGenerateCodeButtonText.setEnabled(true);
								mGenerateCodeButtonText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_white));
								mCodeGenerated = false;
								Toast.makeText(getContext(), R.string.device_authorization_generated_error, Toast.LENGTH_LONG).show();
							}
						}
					});
				} else {
					// The code must be exactly six ASCII letters or digits before anything is
					// sent. Otherwise only the invalid-code toast appears.
					if (validateCode()) {
						// This callback returns only a success flag and a String. When it
						// succeeds, the screen leaves through the activity's back handling.
						Model.getInstance().sendAuthorizationCode(this.getArguments().getString("device_id"), getCode(), new Model
								.ModelNetworkCallback() {
							@Override
							public void onNetworkRequestFinished(final boolean success, @Nullable final String message) {
								if (!success) {
									Toast.makeText(getContext(), R.string.device_authorization_access_error, Toast.LENGTH_LONG).show();
								} else if (getActivity() != null) {
									getActivity().onBackPressed();
								}
							}
						});
					} else {
						Toast.makeText(getContext(), this.getString(R.string.device_authorization_invalid_code), Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onFocusChange(final View view, final boolean gainedFocus) {
		// A box gaining focus while empty redirects focus to the first empty box, just as onClick
		// does for a tap.
		if (gainedFocus && view != null && (view instanceof TextView)) {
			EditText charView = (EditText) view;
			if (charView.length() == 0) {
				focusFirstEmptyChar();
			}
		}
	}

	@Override
	public boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
		boolean handled;
		switch (keyCode) {
			// Enter is consumed. It hides the keyboard and moves focus to the fragment's root
			// view.
			case KeyEvent.KEYCODE_ENTER:
				clearFocusDropKeyboard(view);
				handled = true;
				break;
			case KeyEvent.KEYCODE_DEL:
				// Delete acts only when the key is released: focus moves to the previous box and
				// that box is cleared. The switch then reaches the default branch, so Delete, like
				// every key other than Enter, returns false.
				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					focusPreviousViewAndClear(view);
				}
			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public boolean onLongClick(final View view) {
		boolean handled = false;
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		// Only a plain-text primary clip is read. When there is no usable clip, the press is still
		// reported as handled.
		if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType("text/plain")) {
			ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
			String copiedCode = item.getText().toString();
			// A one-character clip returns false, leaving the long press unconsumed. A
			// six-character clip such as "AB12C9" fills all six boxes and hides the keyboard. Any
			// other length is consumed and changes nothing.
			switch (copiedCode.length()) {
				case 1:
					return handled;
				case 6:
					setCodeCharacters(copiedCode);
					clearFocusDropKeyboard(view);
					break;
				default:
					break;
			}
			handled = true;
		} else {
			handled = true;
		}
		return handled;
	}

	private boolean validateCode() {
		// For example, "AB12C9" matches, while "AB 12C" or a five-character code does not.
		String regex = "^[A-Za-z0-9]{6}$";
		return getCode().matches(regex);
	}

	/**
	 * Each character goes to the box at its index. With mCodeGenerated false, each setText fires
	 * that box's watcher with count 1, so focus steps forward and the button is updated.
	 */
	private void setCodeCharacters(final String code) {
		char[] codeArr = code.toCharArray();
		for (int i = 0; i < codeArr.length; i++) {
			setCharacterAtIndex(String.valueOf(codeArr[i]), i);
		}
	}

	private void setCharacterAtIndex(final String character, final int index) {
		// Indexes beyond 5 are ignored, so a longer string only fills the first six boxes.
		switch (index) {
			case 0:
				mCharOne.setText(character);
				break;
			case 1:
				mCharTwo.setText(character);
				break;
			case 2:
				mCharThree.setText(character);
				break;
			case 3:
				mCharFour.setText(character);
				break;
			case 4:
				mCharFive.setText(character);
				break;
			case 5:
				mCharSix.setText(character);
				break;
			default:
				break;
		}
	}

	/**
	 * If all six boxes are filled, focus goes to the last one.
	 */
	private void focusFirstEmptyChar() {
		if (mCharOne.length() == 0) {
			focusView(mCharOne);
		} else if (mCharTwo.length() == 0) {
			focusView(mCharTwo);
		} else if (mCharThree.length() == 0) {
			focusView(mCharThree);
		} else if (mCharFour.length() == 0) {
			focusView(mCharFour);
		} else if (mCharFive.length() == 0) {
			focusView(mCharFive);
		} else {
			focusView(mCharSix);
		}
	}

	private void focusView(final View view) {
		view.requestFocus();
		// Focus alone may not bring up the keyboard, so the soft input is requested explicitly.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	private void focusPreviousViewAndClear(final View charView) {
		switch (charView.getId()) {
			case R.id.code_char_one:
				clearFocusDropKeyboard(charView);
				break;
			case R.id.code_char_two:
				mCharOne.requestFocus();
				// Focus moves before the text is cleared. In the first box there is no earlier
				// box, so Delete only drops focus and the keyboard.
				mCharOne.setText("");
				break;
			case R.id.code_char_three:
				mCharTwo.requestFocus();
				mCharTwo.setText("");
				break;
			case R.id.code_char_four:
				mCharThree.requestFocus();
				mCharThree.setText("");
				break;
			case R.id.code_char_five:
				mCharFour.requestFocus();
				mCharFour.setText("");
				break;
			case R.id.code_char_six:
				mCharFive.requestFocus();
				mCharFive.setText("");
				break;
			default:
				break;
		}
	}

	private void clearFocusDropKeyboard(final View view) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		view.clearFocus();
		view.setSelected(false);
		// The root view takes focus, so no code box stays focused after the keyboard is hidden.
		if (getView() != null) {
			getView().requestFocus();
		}
	}

	private void changeButton() {
		// Typing anything shows the submit label, but the button can only be pressed once all six
		// boxes hold a character. When every box is empty, the generate label returns and the
		// button is enabled.
		if (isButtonTextSubmit()) {
			mGenerateCodeButtonText.setText(mSubmitAccessCodeText);
			if (isSubmitEnabled()) {
				mGenerateCodeButtonText.setClickable(true);
				mGenerateCodeButtonText.setEnabled(true);
				mGenerateCodeButtonText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_white));
			} else {
				mGenerateCodeButtonText.setClickable(false);
				mGenerateCodeButtonText.setEnabled(false);
				mGenerateCodeButtonText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_gray));
			}
		} else {
			mGenerateCodeButtonText.setText(mGenerateAccessCodeText);
			mGenerateCodeButtonText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_white));
			mGenerateCodeButtonText.setClickable(true);
			mGenerateCodeButtonText.setEnabled(true);
		}
	}

	private boolean isButtonTextSubmit() {
		return mCharOne.length() != 0
				|| mCharTwo.length() != 0
				|| mCharThree.length() != 0
				|| mCharFour.length() != 0
				|| mCharFive.length() != 0
				|| mCharSix.length() != 0;
	}

	private boolean isSubmitEnabled() {
		return mCharOne.length() != 0
				&& mCharTwo.length() != 0
				&& mCharThree.length() != 0
				&& mCharFour.length() != 0
				&& mCharFive.length() != 0
				&& mCharSix.length() != 0;
	}

	private String getCode() {
		// String.valueOf on the first box's text starts a String, so each later Editable is joined
		// by string concatenation.
		return String.valueOf(mCharOne.getText())
				+ mCharTwo.getText()
				+ mCharThree.getText()
				+ mCharFour.getText()
				+ mCharFive.getText()
				+ mCharSix.getText();
	}
}
