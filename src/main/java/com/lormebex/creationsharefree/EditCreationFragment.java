/*
 * Lets the user edit an existing Creation's name, description and category, plus its privacy if
 * the user is an admin, and sends the changes through the activity's HTTP helper. onCreateView
 * inflates the layout, and onActivityCreated then wires the views. It fills the form from the
 * Creation or from a restored Bundle and keeps the remaining-character labels and the save button
 * in step with the text. onSaveInstanceState stores the form and the Creation as JSON, which
 * onCreate reads back. When an update-creation request finishes, a toast reports the outcome; on
 * success any returned Creation goes to the activity and the screen navigates up.
 */
package com.lormebex.creationsharefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two AsyncTaskListener interfaces are implemented, one from this package and one from the
 * leveldblib package, which is why two onTaskComplete overloads appear below.
 */
public class EditCreationFragment extends Fragment implements AsyncTaskListener,
		com.cydazo.leveldblib.AsyncTaskListener, View.OnClickListener {

	/**
	 * Its key identifies which creation saveChanges updates; after a restart it is rebuilt from
	 * the JSON saved under "creation".
	 */
	private Creation creation;

	private LinearLayout adminSettingsLayout;
	private Button saveChangesButton;
	private TextView textViewNameLabel, textViewDescriptionLabel;
	private EditText editTextName, editTextDescription;
	private Spinner spinnerCategory, spinnerPrivacy;

	/**
	 * Spinner positions index straight into this array, so the category names given to the adapter
	 * must be in the same order; it starts empty so getCategoryId falls back to 1 before
	 * onActivityCreated fills it.
	 */
	private Category[] categories = new Category[0];
	private int[] privacyIds;

	private View rootView;
	private MainActivity mainActivity;
	private Context context;
	/**
	 * Decides whether saveChanges sends the selected privacy id or -1.
	 */
	private boolean isAdmin;

	public EditCreationFragment() {
		creation = null;
	}

	public EditCreationFragment(Creation creation) {
		this.creation = creation;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity or this cast throws ClassCastException; the application
        // context is kept for adapters and toasts.
        mainActivity = (MainActivity) activity;
        context = getActivity().getApplicationContext();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Parses the JSON written by onSaveInstanceState; if parsing fails, creation stays null
		// rather than holding a partial object.
		if (savedInstanceState != null && savedInstanceState.containsKey("creation")) {
			try {
				creation = new Creation (new JSONObject(savedInstanceState.getString("creation")));
			} catch (JSONException e) {
				creation = null;
			}
		}
		
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// rootView comes from onCreateView, which runs before onActivityCreated, so the lookups
		// below find inflated views.
		saveChangesButton = (Button) rootView.findViewById(R.id.buttonSaveChanges);
		saveChangesButton.setOnClickListener(this);
			
		textViewNameLabel = (TextView) rootView.findViewById(R.id.textViewNameLabel);
		textViewDescriptionLabel = (TextView) rootView.findViewById(R.id.textViewDescriptionLabel);
		
		// Category Spinner
		spinnerCategory = (Spinner) rootView.findViewById(R.id.spinnerCategory);
		categories = Categories.getCategories();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, Categories.getCategoryNames(context));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerCategory.setAdapter(adapter);

		// Name EditText
		editTextName = (EditText) rootView.findViewById(R.id.editTextName);
		editTextName.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(80) });
		editTextName.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				updateNameLabel();
				updateSaveChangesButton();
			}
		});

		// Description EditText
		editTextDescription = (EditText) rootView.findViewById(R.id.editTextDescription);
		editTextDescription.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(2000) });
		editTextDescription.addTextChangedListener(new TextWatcher(){
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				updateDescriptionLabel();
				updateSaveChangesButton();
			}
		});

		// Admin Settings
		adminSettingsLayout = (LinearLayout) rootView.findViewById(R.id.adminSettingsLayout);
		spinnerPrivacy = (Spinner) rootView.findViewById(R.id.spinnerPrivacy);
		ArrayAdapter<String> adapterPrivacy = new ArrayAdapter<String>(
				context, R.layout.spinner_item, Creation.getPrivacyNames(context));
		adapterPrivacy.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerPrivacy.setAdapter(adapterPrivacy);
		privacyIds = Creation.getPrivacyIds();
		// Admin status is read once here; the layout and isAdmin stay as set until the views are
		// created again.
		if (mainActivity.getUser().isAdmin()) {
			adminSettingsLayout.setVisibility(View.VISIBLE);
			isAdmin = true;
		} else {
			adminSettingsLayout.setVisibility(View.GONE);
			isAdmin = false;
		}
		
		// Load the creation (skip this step if we're loading from a saved instance)
		if (savedInstanceState == null) {
			loadFromCreation(creation);
		}

		// With a saved Bundle the form comes only from its values; without one this call does
		// nothing and the Creation's values stay.
		loadFromSavedInstanceState(savedInstanceState);

		// Needed when no text was set, for example a null Creation and no saved state, because
		// then no TextWatcher fires to fill the labels or set the button.
		updateLayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A retained instance survives configuration changes, so fields such as creation persist
		// even when no Bundle is restored.
		this.setRetainInstance(true);
		rootView = inflater.inflate(R.layout.fragment_edit_creation, container, false);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys must match the ones read back in loadFromSavedInstanceState.
		outState.putString("name", getName());
		outState.putString("description", getDescription());
		outState.putInt("category", getSelectedCategoryPosition());
		outState.putInt("privacy", getSelectedPrivacyPosition());
		if (creation != null) {
			outState.putString("creation", creation.toJSONString());
		}
	}

	private void loadFromCreation(Creation creation) {
		if (creation != null) {
			// Populate the form with creation information
			editTextName.setText(creation.getName());
			editTextDescription.setText(creation.getDescription());

			// The position defaults to 0 when no id matches; with ids [1, 4, 7], category 7 gives
			// position 2 and category 9 gives position 0.
			int categoryPosition = 0;
			int categoryId = creation.getCategory();
			for (int i = 0; i < categories.length; i++) {
				if (categories[i].id == categoryId) {
					categoryPosition = i;
					break;
				}
			}

			// The same lookup for privacy, again defaulting to the first entry when the id is not
			// in privacyIds.
			int privacyPosition = 0;
			int privacyId = creation.getPrivacy();
			for (int i = 0; i < privacyIds.length; i++) {
				if (privacyIds[i] == privacyId) {
					privacyPosition = i;
					break;
				}
			}

			spinnerCategory.setSelection(categoryPosition);
			spinnerPrivacy.setSelection(privacyPosition);
		}
	}

	private void loadFromSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			editTextName.setText(savedInstanceState.getString("name", ""));
			editTextDescription.setText(savedInstanceState.getString("description", ""));
			spinnerCategory.setSelection(savedInstanceState.getInt("category", 0));
			spinnerPrivacy.setSelection(savedInstanceState.getInt("privacy", 0));
		}
	}

	public Creation getCreation() {
		return creation;
	}

	private void updateLayout() {
		updateSaveChangesButton();
		updateNameLabel();
		updateDescriptionLabel();
	}

	private void updateNameLabel() {
		// The null check covers calls made before onActivityCreated has found the label.
		if (textViewNameLabel != null) {
			// A 12-character name gives 80 - 12 = 68, shown after the label text and three spaces.
			int charactersRemaining = 80 - getName().length();
	    	StringBuilder label = new StringBuilder(mainActivity.getString(R.string.edit_creation_name));
	    	label.append("   ");
	    	label.append(charactersRemaining);
	    	label.append(" ");
	    	label.append(mainActivity.getString(R.string.characters_remaining));
	    	textViewNameLabel.setText(label.toString());
		}
	}

	private void updateDescriptionLabel() {
		if (textViewDescriptionLabel != null) {
			// Mirrors the name label with the 2000-character limit; a 150-character description
			// shows 1850.
			int charactersRemaining = 2000 - getDescription().length();
	    	StringBuilder label = new StringBuilder(mainActivity.getString(R.string.edit_creation_description));
	    	label.append("   ");
	    	label.append(charactersRemaining);
	    	label.append(" ");
	    	label.append(mainActivity.getString(R.string.characters_remaining));
	    	textViewDescriptionLabel.setText(label.toString());
		}
	}

	private void updateSaveChangesButton() {
		boolean saveChangesButtonEnabled = true;
		
		// Both fields must be non-empty; a name "a" with an empty description disables the button.
		if (getName().length() == 0 || getDescription().length() == 0) {
			saveChangesButtonEnabled = false;
		}
		
		if (saveChangesButton != null) {
			saveChangesButton.setEnabled(saveChangesButtonEnabled);
		}
	}

	private void resetForm() {
		// Each view is checked, so this can run before the views exist; setText("") also triggers
		// the watchers.
		if (editTextName != null) {
			editTextName.setText("");
		}
		
		if (editTextDescription != null) {
			editTextDescription.setText("");
		}
		
		if (spinnerCategory != null) {
			spinnerCategory.setSelection(0);
		}
		
		if (spinnerPrivacy != null) {
			spinnerPrivacy.setSelection(0);
		}
		
		updateLayout();
	}

	private void saveChanges() {
		// Only admins may change the privacy setting; -1 leaves a value unchanged
		if (isAdmin) {
		mainActivity.getHttpAsync(this, true)
						.showDialog()
						.updateCreation(creation.getKey(), getName(), getDescription(), 
								getCategoryId(), getPrivacyId(), -1);
		} else {
			mainActivity.getHttpAsync(this, true)
			.showDialog()
			.updateCreation(creation.getKey(), getName(), getDescription(), 
					getCategoryId(), -1, -1);
		}
	}

	private String getName() {
		if (editTextName == null) {
			return "";
		} 

		// getEditableText can return null, so "" is returned instead and callers can take length()
		// without a null check.
		Editable editable = editTextName.getEditableText();
		return (editable == null ? "" : editable.toString());
	}

	private String getDescription() {
		if (editTextDescription == null) {
			return "";
		} 

		Editable editable = editTextDescription.getEditableText();
		return (editable == null ? "" : editable.toString());
	}

	private int getSelectedCategoryPosition() {
		return spinnerCategory.getSelectedItemPosition();
	}

	private int getSelectedPrivacyPosition() {
		return spinnerPrivacy.getSelectedItemPosition();
	}

	private int getCategoryId() {
		int position = getSelectedCategoryPosition();
		// Spinner.getSelectedItemPosition returns -1 when nothing is selected; that case, or a
		// position past the array, sends category id 1.
		if (position < 0 || position >= categories.length) {
			return 1;
		}
		return categories[position].id;
	}

	private int getPrivacyId() {
		int position = getSelectedPrivacyPosition();
		return privacyIds[position];
	}

	private void displayMessage(String message) {
		// Built on getActivity() rather than the stored application context, because an
		// AlertDialog needs an activity context to show.
		new AlertDialog.Builder(getActivity())
		.setTitle("Creation Share")
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton("Okay", null)
		.setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	public void createToast(String toastString) {
		Toast t = Toast.makeText(context, toastString, Toast.LENGTH_LONG);
		t.show();
	}
	@Override
	public void onTaskComplete(int resultCode) {
		// Shows only the numeric code from the leveldblib callback.
		displayMessage("Task completed with result code " + resultCode);
	}

	@Override
	public void onClick(View view) {
		// Only the save button is registered with this listener.
		switch (view.getId()) {
		case R.id.buttonSaveChanges:
			saveChanges();
			break;
		}
	}

	@Override
	public void onTaskComplete(HttpAsync httpAsync, int result) {
		// Responses for other HttpAsync actions are ignored.
		if (httpAsync.getAction() == HttpAsync.ACTION_UPDATE_CREATION) {
			if (httpAsync.wasResponseSuccess()) {
				// Display Toast
				mainActivity.showToast(R.string.toast_edit_creation_success);

				JSONObject jObject = httpAsync.getResponseDataJSONObject();
				// A missing payload skips the activity update but still navigates up, since the
				// request itself succeeded.
				if (jObject != null) {
					// Parse the creation in the response JSON payload
					Creation updatedCreation = new Creation(jObject);

					// Update the creation
					mainActivity.onCreationUpdated(updatedCreation);
				}
				
				// Navigate up one level
				mainActivity.navigateUp();
			} else {
				// Display Toast
				mainActivity.showToast(R.string.toast_edit_creation_failed);
			}
		}
	}
}
