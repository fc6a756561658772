/*
 * Runs the upload form for a creation: a zip path with three block dimensions, plus a name,
 * description, category and, for admin users only, a privacy choice. A creation is picked through
 * an editor notification or a floating editor window. The selection callbacks drive DbInterface to
 * copy the selected region to creation.zip beside the latest world, and an onSelectionCopied
 * overload then stores the path and dimensions. Each change to the path or the text fields feeds
 * updateLayout or updateUploadButton, which enable submit only when a path, a name and a
 * description are all present. A successful upload reported back resets the form.
 */
package com.lormebex.creationsharefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import com.lormebex.creationsharefree.standout.EditorWindow;
import com.lormebex.creationsharefree.standout.StandOutWindow;
import com.cydazo.leveldblib.DbInterface;

import java.io.File;

/**
 * Serves as listener for HTTP results, DbInterface (which receives this fragment in onCreate),
 * button clicks and editor selection events; only the onTaskComplete overload taking an HttpAsync
 * reacts to uploads.
 */
public class UploadFragment extends Fragment 
    implements 
        AsyncTaskListener, 
        com.cydazo.leveldblib.AsyncTaskListener,
        View.OnClickListener, 
        EditorListener {
    
    /**
     * Assigned in onAttach by casting the host activity, so hosting this fragment in any other
     * activity type fails there with a ClassCastException.
     */
    private MainActivity mainActivity;
    private View rootView;
    /**
     * Application context, used for toasts, spinner adapters and DbInterface, so it does not tie
     * those objects to one activity instance.
     */
    private Context context;
    
    private DbInterface dbInterface;
    
    private EditorNotification editorNotification;
    
    private Button uploadButton;
    private EditText editTextName;
    private TextView textViewNameLabel;
    private TextView textViewDescriptionLabel;
    private EditText editTextDescription;
    private Spinner spinnerCategory;
    private Spinner spinnerPrivacy;
    private LinearLayout adminSettingsLayout;
    private TextView textViewSelectionStatus;
    
    /**
     * Read by uploadFile to decide whether the privacy spinner is honoured; recomputed from the
     * current user in both onAttach and onActivityCreated.
     */
    private boolean isAdmin;
    
    private int icon = R.drawable.ic_launcher;
    
    /**
     * Latest world path captured when the selection starts and ends; onEndSelectionPressed copies
     * the selection only when the two paths are equal.
     */
    private String startSelWorldDb = "";
    private String endSelWorldDb = "";
    
    /**
     * Null means no creation is chosen; setCreationZipPath turns an empty string into null, so a
     * non-null value here is never empty.
     */
    private String creationZipPath = null;
    
    /**
     * Displayed in the selection status text; written only by setCreationDims, and the
     * intent-based onSelectionCopied passes -1 for any missing extra.
     */
    private int creationDimX = 0;
    private int creationDimY = 0;
    private int creationDimZ = 0;
    
    /**
     * Starts empty so that getCategoryId falls back to id 1 until onActivityCreated loads the real
     * list.
     */
    private Category[] categories = new Category[0];
    
    /**
     * Parallel to the privacy spinner's names: getPrivacyId uses the spinner position as an index
     * into this array.
     */
    private int[] privacyIds;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
        this.context = getActivity().getApplicationContext();
        // On the first attach this layout is still null and onActivityCreated performs the check;
        // it only runs here when a retained fragment reattaches with its views already looked up.
        if (adminSettingsLayout != null) {
            if (mainActivity.getUser() != null && mainActivity.getUser().isAdmin()) {
                adminSettingsLayout.setVisibility(View.VISIBLE);
                isAdmin = true;
            } else {
                adminSettingsLayout.setVisibility(View.GONE);
                isAdmin = false;
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having run first, because that is where context is assigned.
        this.dbInterface = new DbInterface(context, this);
    }
    
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // rootView was inflated in onCreateView, which the framework calls before this method; all
        // four buttons share onClick, which dispatches on the view id.
        Button buttonNotificationSelectCreation = (Button)rootView.findViewById(R.id.buttonSelectCreationNotification);
        buttonNotificationSelectCreation.setOnClickListener(this);
        
        Button buttonWindowSelectCreation = (Button)rootView.findViewById(R.id.buttonSelectCreationWindow);
        buttonWindowSelectCreation.setOnClickListener(this);
        
        Button buttonOpenUploadHelp = (Button)rootView.findViewById(R.id.buttonOpenUploadHelp);
        buttonOpenUploadHelp.setOnClickListener(this);
        
        uploadButton = (Button)rootView.findViewById(R.id.buttonSubmit);
        uploadButton.setOnClickListener(this);
        
        textViewNameLabel = (TextView)rootView.findViewById(R.id.textViewNameLabel);
        textViewDescriptionLabel = (TextView)rootView.findViewById(R.id.textViewDescriptionLabel);
        textViewSelectionStatus = (TextView)rootView.findViewById(R.id.textViewSelectionStatus);
        
        spinnerCategory = (Spinner)rootView.findViewById(R.id.spinnerCategory);
        // getCategoryId maps a spinner position to categories[position], so this array and the
        // adapter's name list must be in the same order.
        categories = Categories.getCategories();
        ArrayAdapter<String> spinnerArrayAdapter = 
                new ArrayAdapter<String>(context,  R.layout.spinner_item, Categories.getCategoryNames(context));
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerCategory.setAdapter(spinnerArrayAdapter);
        
        editTextName = (EditText)rootView.findViewById(R.id.editTextName);
        // The 80-character cap matches the 80 used in updateNameLabel; for example, a name of
        // "Castle" shows 74 characters remaining.
        editTextName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText calls made during state restore and
                // resetForm, so the counter and the button state never lag behind the text.
                updateNameLabel();
                updateUploadButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        
        editTextDescription = (EditText)rootView.findViewById(R.id.editTextDescription);
        // The 2000-character cap matches updateDescriptionLabel; a 150-character description shows
        // 1850 remaining.
        editTextDescription.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
        editTextDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateDescriptionLabel();
                updateUploadButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        
        adminSettingsLayout = (LinearLayout)rootView.findViewById(R.id.adminSettingsLayout);
        spinnerPrivacy = (Spinner)rootView.findViewById(R.id.spinnerPrivacy);
        spinnerArrayAdapter = 
                new ArrayAdapter<String>(context,  R.layout.spinner_item, Creation.getPrivacyNames(context));
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerPrivacy.setAdapter(spinnerArrayAdapter);
        
        privacyIds = Creation.getPrivacyIds();
        
        // A missing user is treated as a non-admin, so the privacy controls stay hidden and
        // uploads go out as public.
        if (mainActivity != null) {
            if (mainActivity.getUser() == null) {
                adminSettingsLayout.setVisibility(View.GONE);
                isAdmin = false;
            } else if (mainActivity.getUser().isAdmin()) {
                adminSettingsLayout.setVisibility(View.VISIBLE);
                isAdmin = true;
            } else {
                adminSettingsLayout.setVisibility(View.GONE);
                isAdmin = false;
            }
        }
                
        // Runs only after every view and adapter is set up, because restoring spinner selections
        // needs the adapters in place.
        loadFromSavedInstanceState(savedInstanceState);
        
        this.updateLayout();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment object across configuration changes, so fields such as
        // creationZipPath and the dimensions persist without being written to the bundle.
        this.setRetainInstance(true);
        rootView = inflater.inflate(R.layout.fragment_upload, container, false);
        return rootView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putString("name", getName());
        savedInstanceState.putString("description", getDescription());
        // Spinner positions are saved rather than ids; loadFromSavedInstanceState reads the same
        // four keys back.
        savedInstanceState.putInt("category", getSelectedCategoryPosition());
        savedInstanceState.putInt("privacy", getSelectedPrivacyPosition());
    }
    
    private void loadFromSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Missing keys fall back to empty text and position 0.
            editTextName.setText(savedInstanceState.getString("name", ""));
            editTextDescription.setText(savedInstanceState.getString("description", ""));
            spinnerCategory.setSelection(savedInstanceState.getInt("category", 0));
            spinnerPrivacy.setSelection(savedInstanceState.getInt("privacy", 0));
        }
    }
    
    private void updateLayout() {
        boolean creationSelected = (this.creationZipPath != null);
        
        updateUploadButton();
        
        if (textViewSelectionStatus != null) {
            String statusText = "";
            if (creationSelected) {
                // For dimensions 10, 5 and 20, this builds the selected message followed by the
                // lines "10 <wide>", "5 <high>" and "20 <long>." using the string resources.
                statusText = mainActivity.getString(R.string.upload_creation_selected_message) + "\n" + creationDimX + " " + mainActivity.getString(R.string.blocks_wide) + "\n" + creationDimY + " " + mainActivity.getString(R.string.blocks_high) + "\n" + creationDimZ + " " + mainActivity.getString(R.string.blocks_long) + ".";
            } else {
                statusText = mainActivity.getString(R.string.upload_creation_not_selected_message);
            }
            textViewSelectionStatus.setText(statusText);
        }
        
        updateNameLabel();
        
        updateDescriptionLabel();
    }
    
    private void updateNameLabel() {
        // The null checks cover calls such as setCreationZipPath arriving before onActivityCreated
        // has looked up the views.
        if (textViewNameLabel != null)
            textViewNameLabel.setText(
                    mainActivity.getString(R.string.upload_creation_name) 
                    + "   " + (80 - this.getName().length())
                    + " " + mainActivity.getString(R.string.characters_remaining));
    }
    
    private void updateDescriptionLabel() {
        if (textViewDescriptionLabel != null)
            textViewDescriptionLabel.setText(
                    mainActivity.getString(R.string.upload_creation_description)
                    + "   " + (2000 - this.getDescription().length())
                    + " " + mainActivity.getString(R.string.characters_remaining));
    }
    
    private void updateUploadButton() {
        boolean creationSelected = (this.creationZipPath != null);
        // Submit is enabled only when all three inputs exist; getName and getDescription return ""
        // rather than null, so length() is called directly.
        boolean uploadButtonEnabled = 
                creationSelected 
                && this.getName().length() != 0 
                && this.getDescription().length() != 0;
        
        if (uploadButton != null) {
            uploadButton.setEnabled(uploadButtonEnabled);
        }
    }
    
    private void resetForm() {
        // Clearing the path already triggers updateLayout, and the final call refreshes it again
        // after the text and category have been reset.
        this.setCreationZipPath(null);
        if (editTextName != null) editTextName.setText("");
        if (editTextDescription != null) editTextDescription.setText("");
        if (spinnerCategory != null) spinnerCategory.setSelection(0);
        this.updateLayout();
    }
    
    private void submitCreation() {
        // Does nothing when no creation is selected, although the disabled button normally
        // prevents that case.
        if (this.creationZipPath != null)
            uploadFile(this.creationZipPath);
    }
    
    private void uploadFile(String pathToFile) {
        // Non-admins always upload with PRIVACY_PUBLIC whatever the privacy spinner shows; both
        // branches open a progress dialog before starting the upload.
        if (isAdmin) {
            mainActivity.getHttpAsync(this, true)
                    .showDialog()
                    .uploadCreation(getName(), getDescription(), getCategoryId(), 
                            getPrivacyId(), pathToFile);
        } else {
            mainActivity.getHttpAsync(this, true)
                    .showDialog()
                    .uploadCreation(getName(), getDescription(), getCategoryId(), 
                            Creation.PRIVACY_PUBLIC, pathToFile);
        }
    }
    
    private String getName() {
        String name = "";
        
        // Returns "" when the view or its editable text is missing, so callers never receive null.
        if (editTextName == null) { 
            name = "";
        } else {
            Editable editable = editTextName.getEditableText();
            if (editable == null) {
                name = "";
            } else {
                name = editable.toString();
            }
        }
        
        return name;
    }
    
    private String getDescription() {
        String description = "";
        
        if (editTextDescription == null) { 
            description = "";
        } else {
            Editable editable = editTextDescription.getEditableText();
            if (editable == null) {
                description = "";
            } else {
                description = editable.toString();
            }
        }
        
        return description;
    }
    
    private int getSelectedCategoryPosition() {
        return spinnerCategory.getSelectedItemPosition();
    }
    
    private int getSelectedPrivacyPosition() {
        return spinnerPrivacy.getSelectedItemPosition();
    }
    
    private int getCategoryId() {
        int selectedPosition = getSelectedCategoryPosition();
        int categoryId = 1; 
        
        // Any position outside the array, such as -1 when nothing is selected, falls back to
        // category id 1.
        if (selectedPosition >= 0 && selectedPosition < categories.length) 
            categoryId = categories[selectedPosition].id;
        
        return categoryId;
    }
    
    private int getPrivacyId() {
        int selectedPosition = getSelectedPrivacyPosition();
        return privacyIds[selectedPosition];
    }
    
    private void refreshCoordsText() {
    }
    
    private void displayMessage(String message) {
        new AlertDialog.Builder(this.getActivity())
        .setTitle("Creation Share")
        .setMessage(message)
        .setCancelable(true)
        .setPositiveButton("Okay", null)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
    }
    
    public void setCreationZipPath(String creationZipPath) {
        // Normalises "" to null so that the rest of the class only has to test for null; every
        // path change refreshes the layout.
        if (creationZipPath != null && creationZipPath.equals("")) creationZipPath = null;
        this.creationZipPath = creationZipPath;
        this.updateLayout();
    }
    
    public void clearCreationZipPath() {
        this.setCreationZipPath(null);
    }
    
    /**
     * Does not refresh the layout itself; callers set the dimensions before the path so that
     * setCreationZipPath's updateLayout shows the new numbers.
     */
    public void setCreationDims(int x, int y, int z) {
        this.creationDimX = x;
        this.creationDimY = y;
        this.creationDimZ = z;
    }
    
    public void createToast(String text) {
        Toast toast = Toast.makeText(this.context, text, Toast.LENGTH_LONG);
        toast.show();
    }
    
    @Override
    public void onTaskComplete(int resultCode) {
        this.displayMessage("Task completed with result code " + resultCode);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonSelectCreationNotification:
            if (this.editorNotification == null) {
                this.editorNotification = new EditorNotification(this.mainActivity, this);
            }
            // Setting the path to "" clears any earlier creation, which disables submit until a
            // new selection is copied.
            this.editorNotification.createSelectCreationNotification();
            this.setCreationZipPath("");
            break;
        case R.id.buttonSelectCreationWindow:
            // Removes any notification-based editor so that only the floating window remains
            // active.
            if (this.editorNotification != null && mainActivity != null) {
                this.editorNotification.destroy(this.mainActivity);
            }
            if (mainActivity != null) {
                // Closing all editor windows before showing id 0 leaves exactly one window open.
                StandOutWindow.closeAll(this.mainActivity, EditorWindow.class);
                StandOutWindow.show(this.mainActivity, EditorWindow.class, 0);
                
                PackageManager pm = this.mainActivity.getPackageManager();
                try {
                    Intent launchIntent = pm.getLaunchIntentForPackage("com.mojang.minecraftpe");
                    // Turns a null launch intent into the same exception as a missing package, so
                    // one catch covers both, and the form still clears the path afterwards.
                    if (launchIntent == null) throw (new PackageManager.NameNotFoundException());
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    this.mainActivity.startActivity(launchIntent);
                } catch (PackageManager.NameNotFoundException e) {}
                
                this.setCreationZipPath("");
            }
            break;
        case R.id.buttonOpenUploadHelp:
            this.mainActivity.openUploadHelp();
            break;
        case R.id.buttonSubmit:
            this.submitCreation();
            
            if (mainActivity != null) {
                // The ad is shown whether or not an upload actually started.
                mainActivity.showAd();
            }
            
            break;
        default:
            break;
        }
    }

    @Override
    public void onTaskComplete(HttpAsync httpAsync, int result) {
        // Only a successful upload resets the form; on failure the inputs are kept so the user can
        // retry.
        if (httpAsync.getAction() == HttpAsync.ACTION_UPLOAD_CREATION) {
            if (httpAsync.wasResponseSuccess()) {
                if (this.mainActivity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
                    builder.setIcon(this.icon);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.dialog_creation_uploaded_text);
                    builder.setCancelable(true);
                    builder.setNeutralButton(R.string.okay, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                
                // Runs even when no activity is attached, so the form clears although no dialog is
                // shown.
                this.resetForm();
            }
        }
    }
    
    @Override
    public void onStartSelectionPressed() {
        // A non-zero status means an earlier selection exists; it is cleared and the world
        // refreshed before the new start world is recorded.
        if (dbInterface.getSelectionStatus() != 0) {
            dbInterface.clearSelection();
            dbInterface.updateLatestWorld();
        }
        
        this.startSelWorldDb = dbInterface.getLatestWorld();
        
        dbInterface.startSelection();
    }

    @Override
    public void onEndSelectionPressed() {
        // A zero status means no start was recorded, so there is nothing to end.
        if (dbInterface.getSelectionStatus() == 0) {
            displayMessage("You must start your selection before you can end it!");
        } else {
            // Refreshes the world before the comparison so that a world change made since the
            // start is detected.
            dbInterface.updateLatestWorld();
            this.endSelWorldDb = dbInterface.getLatestWorld();
            
            if (!endSelWorldDb.equals(startSelWorldDb)) {
                this.mainActivity.showToast(R.string.start_and_end_in_same_world);
            } else {
                dbInterface.clearEndSelection();
                dbInterface.endSelection();
                
                this.refreshCoordsText();
                
                // Writes beside the world's directory, e.g. a latest world of /a/b/db yields
                // /a/b/creation.zip.
                dbInterface.copySelectionToFile((new File(dbInterface.getLatestWorld())).getParent() + "/creation.zip");
            }
        }
    }

    @Override
    public void onSelectionCopied(EditorNotification editorNotification, String creationZipPath, int dimX, int dimY,
            int dimZ) {
        // Dimensions are set before the path so that the status text built by setCreationZipPath
        // shows them.
        this.setCreationDims(dimX, dimY, dimZ);
        this.setCreationZipPath(creationZipPath);
        editorNotification.destroy(this.mainActivity);
    }

    /**
     * Intent-based path for results: a missing path extra leaves no creation selected, and missing
     * dimension extras become -1.
     */
    public void onSelectionCopied(Intent resultIntent) {
        String creationZipPath = resultIntent.getStringExtra("creationZipPath");
        int dimX = resultIntent.getIntExtra("creationDimX", -1);
        int dimY = resultIntent.getIntExtra("creationDimY", -1);
        int dimZ = resultIntent.getIntExtra("creationDimZ", -1);
        
        this.setCreationDims(dimX, dimY, dimZ);
        this.setCreationZipPath(creationZipPath);
        
        if (this.mainActivity != null) {
            // The floating editor windows are closed once the copied creation has been stored.
            StandOutWindow.closeAll(this.mainActivity, EditorWindow.class);
        }
    }
}
