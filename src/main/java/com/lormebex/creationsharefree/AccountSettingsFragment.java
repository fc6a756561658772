/*
 * Lets the user edit their nickname and submit the change through the activity's HttpAsync. Views
 * are looked up in onActivityCreated from the layout inflated in onCreateView, so that lifecycle
 * order is required. An input filter limits what can be typed, and a text watcher keeps the
 * counter label and save button in step with the text's length. A successful reply is parsed into
 * a User and handed back to the activity.
 */
package com.lormebex.creationsharefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class AccountSettingsFragment extends Fragment implements AsyncTaskListener, View.OnClickListener {
	private View rootView;
	private MainActivity mainActivity;
	private Context context;

	private TextView textViewNicknameLabel;
	private EditText editTextNickname;
	private Button saveChangesButton;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host activity is a MainActivity; every later call
		// through mainActivity relies on this reference.
		mainActivity = (MainActivity) activity;
        context = getActivity().getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		saveChangesButton = (Button) rootView.findViewById(R.id.buttonSaveChanges);
        saveChangesButton.setOnClickListener(this);
		
        textViewNicknameLabel = (TextView) rootView.findViewById(R.id.textViewNicknameLabel);
        editTextNickname = (EditText) rootView.findViewById(R.id.editTextNickname);

        // Allows letters and digits; whitespace only once an allowed character has been entered
        InputFilter filter = new InputFilter() {
        	boolean canEnterSpace = false;

        	@Override
        	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
        			int dend) {
        		// getNickname reads the text before this edit is applied, so the flag drops back
        		// only when the field is empty at the moment of typing: after deleting "ab", the
        		// next keystroke resets it.
        		if (getNickname().equals(""))
        			canEnterSpace = false;

        		boolean keepOriginal = true;
        		StringBuilder sb = new StringBuilder(end - start);
        		// An accepted char turns on canEnterSpace for the chars after it in the same
        		// insert, so pasting "a b" into an empty field keeps all three, while pasting "
        		// ab" drops the leading space and yields "ab".
        		for (int i = start; i < end; i++) {
        			char c = source.charAt(i);
        			if (isCharAllowed(c)) {
        				sb.append(c);
        				canEnterSpace = true;
        			} else
        				keepOriginal = false;
        		}

        		// Null tells the EditText to accept the source as is; any returned text replaces
        		// it, and an empty result inserts nothing.
        		if (keepOriginal)
        			return null;
        		else {
        			if (source instanceof Spanned) {
        				SpannableString sp = new SpannableString(sb);
        				TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
        				return sp;
        			} else {
        				return sb;
        			}
        		}
        	}

        	private boolean isCharAllowed(char c) {
        		return Character.isLetterOrDigit(c) || Character.isWhitespace(c) && canEnterSpace;
        	}
        	
        };
        
        // Filters run in array order, so disallowed chars are removed before the length cap
        // truncates the input.
        editTextNickname.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(User.NICKNAME_MAX_CHARS) });
        editTextNickname.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				updateNicknameLabel();
				updateSaveChangesButton();
			}
        });
        
        // The watcher is registered first, so the text set here also refreshes the label and
        // button.
        loadFromSavedInstanceState(savedInstanceState);
        updateLayout();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The retained instance outlives activity recreation, and onAttach then rebinds
        // mainActivity to the new activity.
        setRetainInstance(true);
		rootView = inflater.inflate(R.layout.fragment_account_settings, container, false);
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("nickname", getNickname());
	}
	
	private void loadFromSavedInstanceState(Bundle savedInstanceState) {
		// A fresh start prefills the nickname the activity currently holds; a restored state uses
		// the saved text, or empty if the key is absent.
		if (savedInstanceState == null) {
			editTextNickname.setText(mainActivity.getUserNickname());
		} else {
			editTextNickname.setText(savedInstanceState.getString("nickname", ""));
		}
	}
	
	private void updateLayout() {
		updateSaveChangesButton();
		updateNicknameLabel();
	}
	
	private void updateNicknameLabel() {
		if (textViewNicknameLabel != null) {
			String text;
			// Below the minimum the label shows how many chars are still needed (minimum minus
			// length); otherwise it shows how many are left before the maximum. One char short of
			// the minimum shows 1 needed.
			if (getNickname().length() < User.NICKNAME_MIN_CHARS) {
				text = mainActivity.getString(R.string.create_account_nickname) + "   " + String.valueOf(User.NICKNAME_MIN_CHARS - getNickname().length()) + " " + mainActivity.getString(R.string.characters_needed);
			} else {
				text = mainActivity.getString(R.string.create_account_nickname) + "   " + String.valueOf(User.NICKNAME_MAX_CHARS - getNickname().length()) + " " + mainActivity.getString(R.string.characters_remaining);
			}
			textViewNicknameLabel.setText(text);
		}
	}
	
	private void updateSaveChangesButton() {
		boolean saveChangesButtonEnabled = true;
		// Save is enabled only for a length between NICKNAME_MIN_CHARS and NICKNAME_MAX_CHARS
		// inclusive.
		if (getNickname().length() < User.NICKNAME_MIN_CHARS || getNickname().length() > User.NICKNAME_MAX_CHARS) saveChangesButtonEnabled = false;
		
		if (saveChangesButton != null) saveChangesButton.setEnabled(saveChangesButtonEnabled);
	}
	
	private void resetForm() {
		if (editTextNickname != null) editTextNickname.setText("");
		updateLayout();
	}
	
	private void saveChanges() {
		// Passing this makes the fragment the listener, so the reply arrives in onTaskComplete.
		mainActivity.getHttpAsync(this, true).showDialog().changeNickname(getNickname());
	}
	
	private String getNickname() {
		// Returns empty before the views exist, so the filter and onSaveInstanceState always get a
		// non-null string.
		if (editTextNickname == null) return "";
			
		Editable editable = editTextNickname.getEditableText();
		if (editable == null) return "";
		
		return editable.toString();
	}
	
	private void displayMessage(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("Creation Share");
		alertDialog.setMessage(message);
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton("Okay", null);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.show();
	}
	
	public void createToast(String toastText) {
	    Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
	    toast.show(); 
	    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.buttonSaveChanges: {
				saveChanges();
				
				break;
			}
		}
	}

	@Override
	public void onTaskComplete(HttpAsync httpAsync, int result) {
		// Other actions and failed responses do nothing here, and a missing JSON body skips the
		// update.
		if (httpAsync.getAction() == HttpAsync.ACTION_CHANGE_NICKNAME && httpAsync.wasResponseSuccess()) {
			JSONObject jObject = httpAsync.getResponseDataJSONObject();
			if (jObject != null) {
				User user = new User(jObject);
				mainActivity.onUserUpdated(user);
			}
		}
	}

}
