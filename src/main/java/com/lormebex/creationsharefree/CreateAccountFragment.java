/*
 * Form for choosing a nickname and creating a new account through the activity's HttpAsync. The
 * layout is inflated in onCreateView and wired up in onActivityCreated, which must come after it.
 * A filter limits typed characters and a watcher updates the counter label and create button as
 * the text changes. The field starts empty unless saved state restores it, and a successful
 * create-user reply only notifies the activity.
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

public class CreateAccountFragment extends Fragment implements AsyncTaskListener, View.OnClickListener {
	private View rootView;
	private MainActivity mainActivity;
	private Context context;

	private TextView textViewNicknameLabel;
	private EditText editTextNickname;
	private Button createAccountButton;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires a MainActivity host; a different activity makes this cast throw.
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
		
		// rootView was assigned in onCreateView, which runs earlier in the lifecycle.
		createAccountButton = (Button) rootView.findViewById(R.id.buttonCreateAccount);
        createAccountButton.setOnClickListener(this);
		
        textViewNicknameLabel = (TextView) rootView.findViewById(R.id.textViewNicknameLabel);
        editTextNickname = (EditText) rootView.findViewById(R.id.editTextNickname);

        // Allows letters and digits; whitespace only once an allowed character has been entered
        InputFilter filter = new InputFilter() {
        	boolean canEnterSpace = false;

        	@Override
        	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
        			int dend) {
        		// The check sees the text before the pending edit, so the flag clears only when a
        		// char is typed into an already empty field.
        		if (getNickname().equals(""))
        			canEnterSpace = false;

        		boolean keepOriginal = true;
        		StringBuilder sb = new StringBuilder(end - start);
        		// canEnterSpace turns on as soon as one char passes, so a space later in the same
        		// paste is kept but a leading one is dropped.
        		for (int i = start; i < end; i++) {
        			char c = source.charAt(i);
        			if (isCharAllowed(c)) {
        				sb.append(c);
        				canEnterSpace = true;
        			} else
        				keepOriginal = false;
        		}

        		// Null accepts the source unchanged; otherwise the filtered copy is inserted
        		// instead.
        		if (keepOriginal)
        			return null;
        		else {
        			// Spans from a styled source are carried onto the filtered copy; a null kind
        			// copies every span type.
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
        
        // The character filter runs before the length cap, so removed chars do not count toward
        // NICKNAME_MAX_CHARS.
        editTextNickname.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(User.NICKNAME_MAX_CHARS) });
        editTextNickname.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Also fires for the setText in loadFromSavedInstanceState, since the watcher is
				// added first.
				updateNicknameLabel();
				updateCreateAccountButton();
			}
        });
        
        loadFromSavedInstanceState(savedInstanceState);
        updateLayout();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Keeps this instance across configuration changes; onAttach refreshes mainActivity each
        // time.
        setRetainInstance(true);
		rootView = inflater.inflate(R.layout.fragment_create_account, container, false);
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("nickname", getNickname());
	}
	
	private void loadFromSavedInstanceState(Bundle savedInstanceState) {
		// With no saved state the field stays empty; a missing key restores empty text.
		if (savedInstanceState != null) {
			editTextNickname.setText(savedInstanceState.getString("nickname", ""));
		}
	}
	
	private void updateLayout() {
		updateCreateAccountButton();
		updateNicknameLabel();
	}
	
	private void updateNicknameLabel() {
		if (textViewNicknameLabel != null) {
			String text;
			// Under the minimum it counts chars still needed; otherwise it counts chars left up to
			// the maximum.
			if (getNickname().length() < User.NICKNAME_MIN_CHARS) {
				text = mainActivity.getString(R.string.create_account_nickname) + "   " + String.valueOf(User.NICKNAME_MIN_CHARS - getNickname().length()) + " " + mainActivity.getString(R.string.characters_needed);
			} else {
				text = mainActivity.getString(R.string.create_account_nickname) + "   " + String.valueOf(User.NICKNAME_MAX_CHARS - getNickname().length()) + " " + mainActivity.getString(R.string.characters_remaining);
			}
			textViewNicknameLabel.setText(text);
		}
	}
	
	private void updateCreateAccountButton() {
		boolean createAccountButtonEnabled = true;
		// Create is allowed only when the length is within the min and max bounds, inclusive.
		if (getNickname().length() < User.NICKNAME_MIN_CHARS || getNickname().length() > User.NICKNAME_MAX_CHARS) createAccountButtonEnabled = false;
		
		if (createAccountButton != null) createAccountButton.setEnabled(createAccountButtonEnabled);
	}
	
	private void resetForm() {
		if (editTextNickname != null) editTextNickname.setText("");
		updateLayout();
	}
	
	private void createAccount() {
		// This fragment is the listener, so the reply comes back through onTaskComplete.
		mainActivity.getHttpAsync(this, true).showDialog().createUser(getNickname());
	}
	
	private String getNickname() {
		// Gives an empty string when the field or its text is missing, so length checks never see
		// null.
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
			case R.id.buttonCreateAccount: {
				createAccount();
				
				break;
			}
		}
	}

	@Override
	public void onTaskComplete(HttpAsync httpAsync, int result) {
		// Only a successful create-user response reaches the activity; the reply body is not read
		// here.
		if (httpAsync.getAction() == HttpAsync.ACTION_CREATE_USER && httpAsync.wasResponseSuccess()) {
			mainActivity.onUserCreated();
		}
	}

}
