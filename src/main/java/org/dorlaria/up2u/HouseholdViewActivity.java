package org.dorlaria.up2u;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import lib.cga.cCryptoUtils;

/**
 * Screen for viewing and editing one household and its nominee. It listens to its own radio
 * groups, spinners, focus changes and date picker. Edits are never written to tblHouseHold here: a
 * save stores a pending row in rptNewHousehold with bApproved 0.
 */
public class HouseholdViewActivity extends AppCompatActivity
        implements RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener,
        View.OnFocusChangeListener,
        DatePickerDialog.OnDateSetListener {

    private LinearLayout llMain;
    private Boolean mbChanged = false;
    /**
     * Once any check clears this, the nested validateAll calls return at once. Only
     * validateAll(null) sets it back to true before a new pass.
     */
    private Boolean mbValidateAllWorked = false; // significantly de-bounces validateAll because this is used internally

    /**
     * Keys of this map decide which tagged views are loaded, watched and validated. For an
     * existing household it holds every column of the joined select. For a new one it holds only
     * sHHFieldList plus a few defaults.
     */
    private HashMap<String, String> hmHousehold;  // list of values from the db for household/bene details
    private HashMap<String, String> hmEdited;   // list of values already edited from temporary table
    private ContentValues cvSave;

    private static final String TAG = "CGA_HHVIEW";
    private ScrollView svMain;
    private Integer miHID; // integer value of bID
    private Integer miPID; // integer value of pID i.e. nominee
    private ImageButton bnSave;
    private ImageButton bnCamera;
    private TextView tvStatus;
    private TextView tvStatus2;
    private ImageView ivNominee;
    /**
     * Stays -1 until a photo is taken while miPID is below 0 (a new household or a changed
     * nominee). It is then put into the save record as nhPicRef.
     */
    private Integer miNewNomineeImage; // new image record pic ref when setting/changing a nominee

    // TODO add constants for buttons etc

    /**
     * center for maintaining household age bands
     */
    private final static String[] sAgeBands = { "0-5","6-12","13-17", "18-24",
            "25-34","35-44","45-54",
            "55-64","65-74","75-84","85-94","95-105"};

    /**
     * Set in setAgeTable. With 12 bands iAgeValues holds 24 counts: indices 0..11 are males and
     * 12..23 are females, in band order.
     */
    private Integer iNoBands;
    private Integer[] iAgeValues;


    /**
     * List of field tags used on the screen (tag should match db field)
     */
    private static final String[] sHHFieldList ={ "pName","pGender","pDOB",
            "bHouseholdName","bLatitude","bLongitude","bReferenceNo","bSkill","bBoma",
                    "bPayam","bCounty","bRegionCode","bCategory1","bCategory2","bCategory3",
                    "bNomineeRelation","bNotes"
            }; // TODO put this in util or global IF we use it


    // yes/no dialog press handlers
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The same listener serves both buttons of the leave-without-saving dialog in
            // homeButton.
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // leave without saving
                    Intent intent = new Intent(HouseholdViewActivity.this, HouseholdListActivity.class);
                    startActivity(intent);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked, scroll to save button
                    svMain.scrollTo(0,bnSave.getBottom());
                    break;
            }
        }
    };

    // camera intent request code
    static final int REQUEST_IMAGE_CAPTURE = 1941;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_household_view);

        svMain = findViewById(R.id.svMain);
        llMain = findViewById(R.id.llMain);

        // get temp and do consistency checks
        // TODO do we need and 'approve' function on the UI or a web god function in the correct database??
        if (!cGlobal.getPref("admin").equals("1")) {
            // mbChanged is still false at this point, so this opens the household list directly
            // and shows no dialog; this screen closes and loads nothing.
            homeButton(null);
            finish();
            return;
        }

        // Get requested ID ..
        // We won't use the bene id - but could if we did activity_life
        String sBene = getIntent().getStringExtra("HID");
        // -1 marks "no household", "no nominee" and "no new picture". Later code tests these with
        // < 0 or == -1.
        miHID = -1 ;
        miPID = -1 ;
        miNewNomineeImage = -1 ;

        // use values if passed in ..
        if (sBene.equals("NEW")) {
            miHID=-1;
            hmHousehold = new HashMap<String,String>();
            for (String sField : sHHFieldList) {
                hmHousehold.put(sField,"");
            }
            // Defaults for a new record. bID and pID of -1 keep miPID at -1 so setImage shows the
            // placeholder.
            hmHousehold.put("pGender","Other");
            hmHousehold.put("pSkill","Skilled");
            hmHousehold.put("pID","-1");
            hmHousehold.put("bID","-1");
            // No pending edit exists for a new household.
            hmEdited = null;
            FinishInitialisation();
        }
        else {
            miHID=Integer.parseInt(sBene);

            // get the data from the db
                String sSQL = "SELECT * FROM tblHouseHold LEFT JOIN tblPerson ON bNomineePID =pID WHERE bID="
                        + miHID.toString();
                hmHousehold = cGlobal.cdb.getRecord(sSQL);
                // The LEFT JOIN gives a null pID when the household has no nominee: that is -1.
                miPID = hmHousehold.get("pID") == null ? -1 : Integer.parseInt(hmHousehold.get("pID"));

                // check to see if there are already household changes made .. and don't try editing them if there are
                sSQL = "SELECT * FROM rptNewHousehold WHERE (bApproved=0 OR bApproved IS NULL) AND bEditedHID=" + miHID.toString();
                hmEdited = cGlobal.cdb.getRecord(sSQL);
                // Any row with more than one column counts as an unapproved pending change.
                // FinishInitialisation is then skipped, so no values, listeners or status views
                // get set up, and the screen closes.
                if (hmEdited!=null && hmEdited.size()>1) {
                    Toast.makeText(this,"You cannot edit this until changes are approved",Toast.LENGTH_LONG).show();
                    finish();
                }
                else {
                    // finish intialisation
                    FinishInitialisation();
                }
            }


    }

    /**
     * The order matters. Views are looked up first, then values are filled in, then mbChanged is
     * cleared, and only then are listeners attached. Loading the values therefore never counts as
     * an edit.
     */
    public void FinishInitialisation() {
        bnSave = findViewById(R.id.bnSave);
        bnCamera = findViewById(R.id.bnCamera);

        tvStatus = findViewById(R.id.tvStatus);
        ivNominee = findViewById(R.id.ivNominee);
        tvStatus2 = llMain.findViewById(R.id.labStatus2);

        setImage();

        setAgeTable();

        setEditValues(llMain);
        // Clears anything raised while the age table and fields were being filled.
        mbChanged = false;

        setEditListeners(llMain);

        // set focus somewhere else ..
        svMain.requestFocus();
    }

    private void setImage() {
        try {
            PackageManager pm = getPackageManager();
            // Hidden on devices that have no camera at all, so takePhoto can't be reached there.
            bnCamera.setVisibility(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? View.VISIBLE : View.GONE);

            // Only ids above 0 are looked up. Any failure while loading falls back to the
            // placeholder image.
            if (miPID > 0) {
                // set photo
                Bitmap bmMain = cUtils.getBeneMainPhoto(miPID, this);
                if (bmMain != null) {
                    ivNominee.setImageBitmap(bmMain);
                } else {
                    ivNominee.setImageResource(R.drawable.person_not_found);
                }
            } else {
                ivNominee.setImageResource(R.drawable.person_not_found);
            }
        }
        catch (Exception e) {
            ivNominee.setImageResource(R.drawable.person_not_found);
        }


    }
    /**
     * Initialise the age array values
     * then find the table and the ages and fill out the array
     *
     * we can't do this through layout / view because we are doing variable form look up
     * and messing with the names of elements etc   means that it gets too messy and hard
     * to maintain.
     *
     * if using 0- 19  (6) -> needs array {3}M {3} F = 6 items
     * i.e arrays size is noBands * 2 (and load code needs to do M/F in order)
     */
    private void setAgeTable(){
        // init or use values if set
        String[] sAgeArray = {""};
        iNoBands = sAgeBands.length;
        // Two counts per band, males first and then females. Every count starts at 0, so missing
        // entries in bAgeArray read as zero.
        iAgeValues = new Integer[iNoBands*2];
        for (Integer i=0;i<iNoBands*2;i++){
            iAgeValues[i]=0;
        }
        // get values
        if (hmHousehold.get("bAgeArray") != null && hmHousehold.get("bAgeArray").length() > 0) {
            // The stored text is comma separated in the same order as iAgeValues. Entries beyond
            // 24 are ignored, and an empty or missing array leaves every count at 0. A non-numeric
            // entry makes Integer.parseInt throw.
            sAgeArray = hmHousehold.get("bAgeArray").split(",");
            Integer x = 0;
            for (String s:sAgeArray) {
                if (x<iNoBands*2) {
                    iAgeValues[x]= Integer.parseInt(s);
                }
                x++;
            }
        }

        // update live values and set non-live ones
        TableLayout table = llMain.findViewById(R.id.tlAges);
        TableLayout.LayoutParams trp= new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        trp.setMargins(8,2,8,2);


        for (Integer x=0;x<iNoBands;x++) {
            // y is the female index for band x. For band "6-12", x is 1 and y is 13.
            Integer y=x+iNoBands;
            TableRow tr = new TableRow(this);
            tr.setTag(sAgeBands[x]);
            tr.setLayoutParams(trp);

            // band field/value
            TextView tv = new TextView(this);
            tv.setText(sAgeBands[x]);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            tr.addView(tv);

            String sMaleValue = "0";
            String sFemaleValue  = "0";
            // Text boxes show the raw stored strings, while iAgeValues holds the parsed numbers.
            // When the array is short, a missing side shows "0".
            if (sAgeArray.length > x) {
                sMaleValue = sAgeArray[x];
            }
            if (sAgeArray.length > y) {
                sFemaleValue = sAgeArray[y];
            }

            EditText et = new EditText(this);
            // The tag must stay "Age" followed by the index. LocalAgesWatcher reads the index back
            // from the fourth character onward.
            et.setTag("Age" + y.toString());  // ages start at 0
            // Each row is laid out as label, females, then males.
            et.setText(sFemaleValue);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setHint("Females " + sAgeBands[x]);
            et.addTextChangedListener(new LocalAgesWatcher(et));
            et.setOnFocusChangeListener(this);

            tr.addView(et);

            et = new EditText(this);
            et.setTag("Age" + x.toString());  // ages start at 0
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setHint("Males " + sAgeBands[x]);
            et.setText(sMaleValue);
            et.addTextChangedListener(new LocalAgesWatcher(et));
            et.setOnFocusChangeListener(this);

            tr.addView(et);

            // Index 0 of the table is the header row from the layout, so band x goes to row x+1.
            table.addView(tr,x+1); // after header

        }
    }
    /**
     * calculate age table values and save as dependant array
     */
    private void getAgeTable(){

        // fill in the array
        StringBuilder sb = new StringBuilder();
        String sSep ="";
        Integer iTotal = 0;
        Integer x = 0;
        // Joins all 24 counts and adds up their total. For example, counts of 2 males in 0-5 and 3
        // females in 0-5 with everything else zero give "2,0,...,0,3,0,..." and a bHouseholdCount
        // of 5.
        while (x<(iNoBands*2)) {
                // get value
                sb.append(sSep);
                sb.append(iAgeValues[x]);
                iTotal += iAgeValues[x];
                sSep = ",";

            x++;
        }
        // remove values/add values
        if (cvSave.containsKey("bAgeArray")) {
            cvSave.remove("bAgeArray");
            cvSave.remove("bHouseholdCount");
        }
        // Only the last valid value typed in each age box is saved. A box currently showing an
        // error keeps its earlier value in iAgeValues.
        cvSave.put("bAgeArray",sb.toString());
        cvSave.put("bHouseholdCount",iTotal);

    }
    /**
     * After we have values get the data fields out and attach the change and focus
     * listeners used to do validation in real time
     *
     * TODO  add model column to this and put more stuff in observer class to reduce code size here
     *
     * @param llParent
     */
    private void setEditListeners(LinearLayout llParent) {
        // get fields if they exist
        int iMax = llParent.getChildCount();
        int x=0;

        while (x<iMax) {
            View v = llParent.getChildAt(x);
            String sField = (String) v.getTag();
            // A view is wired only when its tag is a key of hmHousehold. Untagged or unknown views
            // are searched for children instead.
            if (sField !=null && hmHousehold.containsKey(sField)) {
                if (v instanceof EditText) {
                    EditText et = (EditText) v;
                    // setup text change listener
                    et.addTextChangedListener(new LocalTextWatcher(et));
                    et.setOnFocusChangeListener(this);
                }

                if (v instanceof RadioGroup) {
                    ((RadioGroup) v).setOnCheckedChangeListener(this);
                    ((RadioGroup) v).setOnFocusChangeListener(this);
                }

                if (v instanceof Spinner) {
                    ((Spinner)v).setOnItemSelectedListener(this);
                    ((Spinner)v).setOnFocusChangeListener(this);
                }
            }
            else {
                // recursive check
                if (v instanceof LinearLayout && !( v instanceof TableRow) ) {
                    setEditListeners((LinearLayout) v);
                }
            }
            x++; // move on
        }
    }
    /**
     * After we have values get the data fields out and set them where they exist
     * @param llParent
     */
    private void setEditValues(LinearLayout llParent) {
        // get fields if they exist
        int iMax = llParent.getChildCount();
        int x=0;

        while (x<iMax) {
            View v = llParent.getChildAt(x);
            String sField = (String) v.getTag();
            if (sField !=null && hmHousehold.containsKey(sField)) {
                if (v instanceof EditText) {
                    EditText et = (EditText) v;
                    et.setText(hmHousehold.get(sField));
                }

                if (v instanceof RadioGroup) {
                    RadioGroup rg = (RadioGroup) v;
                    String sVal = hmHousehold.get(sField);
                    // Stored gender may be a full word or just its first letter. It is mapped onto
                    // the radio button tags "Male", "Female" and "Other". A household without a
                    // nominee has none: "Other", as for a new household.
                    if (sVal == null) { sVal="Other"; }
                    if (sVal.startsWith("M")) { sVal="Male"; }
                    if (sVal.startsWith("F")) { sVal="Female"; }
                    if (sVal.startsWith("O")) { sVal="Other"; }

                    View b = rg.findViewWithTag(sVal);
                    if (b !=null) {
                        rg.check(b.getId());
                    }

                }

                if (v instanceof Spinner) {
                    Spinner sp = (Spinner) v;
                    String sVal = hmHousehold.get(sField);
                    SpinnerAdapter spAdapt = sp.getAdapter();

                    // Only an exact text match moves the spinner. An empty or unknown value keeps
                    // the adapter's default item.
                    if (sVal.length()>0) {
                        for (int i=0;i<spAdapt.getCount();i++) {
                            String sItem = (String) spAdapt.getItem(i);
                            if (sItem.equals(sVal)) {
                                sp.setSelection(i);   // TODO check if this can cause positive validation!!  (Only if changed save even if not changed btw)
                                break;
                            }
                        }
                    }
                }
            }
            else {
                // recursive call if this is a table
                if (v instanceof LinearLayout && !( v instanceof TableRow) ) {
                    setEditValues((LinearLayout) v);
                }
            }
            x++; // move on
        }

    }

    /**
     * build and validate the fields - assumes we are changing a ben/person
     * but of course we could be creating new.
     */
    private Boolean getEditFields() {
        // TODO use column model instead of specific here
        Boolean bWorked = true;

        LinearLayout llRegion = findViewById(R.id.llRegion);
        LinearLayout llGPS = findViewById(R.id.llGPS);

        // Every field in sHHFieldList must be found in llMain, llRegion or llGPS. A missing view
        // makes the whole save fail, but the fields after it are still collected.
        for (String sField : HouseholdViewActivity.sHHFieldList) {
            // find the view
            View v = llMain.findViewWithTag(sField);
            if (v == null) {
                v = llRegion.findViewWithTag(sField);
            }
            if (v == null) {
                v = llGPS.findViewWithTag(sField);
            }
            if (v == null) {
                Log.d(TAG,"getEditFields: field not found " + sField);
                bWorked = false;
                // TODO not found error msg handler
            }
            else {
                // get the view
                if (v instanceof EditText) {
                    EditText et = (EditText) v;
                    String sVal = et.getText().toString();

                    int iInputType = et.getInputType();
                    // The decimal branch applies only when the flags equal exactly
                    // TYPE_NUMBER_FLAG_DECIMAL. Any other flag combination is parsed as an integer.
                    int iFlags = iInputType & InputType.TYPE_MASK_FLAGS;
                    int iClass = iInputType & InputType.TYPE_MASK_CLASS;

                    if (iClass == InputType.TYPE_CLASS_NUMBER) {
                        // assume real or integer
                            if (iFlags == InputType.TYPE_NUMBER_FLAG_DECIMAL) {
                                Double dVal = Double.parseDouble(sVal);
                                cvSave.put(sField, dVal);
                            } else { // assume integer
                                // Empty or non-numeric text throws here, and nothing in this
                                // method catches it.
                                Integer iVal = Integer.parseInt(sVal);
                                cvSave.put(sField, iVal);
                            }
                    }
                    else {
                        // This is an exact comparison, so only a plain datetime class with no
                        // variation takes this branch.
                        if (iInputType == InputType.TYPE_CLASS_DATETIME)  // skip time is assumed .. TODO
                        {
                            try {
                                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                                // The parse result is thrown away. The raw text is stored whether
                                // or not it parses. Strict date checking happens in checkField.
                                isoFormat.setLenient(true); //set lenient so the date 'soft parses'
                                isoFormat.parse(sVal);
                                // TODO do this check somehow .. i.e. add a validation ststus
                                cvSave.put(sField, sVal);
                            }
                            catch (Exception e) {
                                Log.e(TAG,"getEditFields: error with date format field");
                                cvSave.put(sField, sVal);
                            }
                        }
                        else {
                            // we might have a null value
                            // TODO  check if this needs a 'real' value here or if will prevent a save
                            cvSave.put(sField, sVal);
                        }
                    }
                } else {
                    if (v instanceof Spinner) {
                        cvSave.put(sField, ((Spinner) v).getSelectedItem().toString());

                    } else {
                        if (v instanceof RadioGroup) {
                            RadioGroup rg = (RadioGroup) v;
                            RadioButton radioSexButton = rg.findViewById(rg.getCheckedRadioButtonId());
                            // The radio button tag ("Male", "Female" or "Other") is stored, not
                            // its label.
                            cvSave.put(sField, radioSexButton.getTag().toString());
                        }
                        else {
                            // add check flag
                            Log.e(TAG,"getEditFields: type not handled " +  sField);
                            bWorked = false;
                            // TODO add error handling ...
                        }
                    }
                }
            }
        }

        return bWorked;
    }

    /**
     * Basic validate all method which searches the given layout (the main layout if null)
     * for contained elements and then uses their tags and values to validate them
     *
     * (Note this is not allowing pre-fill etc. ...)
     *
     * stops at the first field with an error, scrolls to it and reports it
     */
    private Boolean validateAll(LinearLayout llParent) {
        Boolean bWorked = true;

        // A null parent starts a fresh pass over the whole screen and resets the result flag.
        // Nested calls pass a layout and share that flag.
        if (llParent==null) {
            llParent = llMain;
            mbValidateAllWorked = true;
        }

        // assume worked unles at least one fails
        if (mbValidateAllWorked==false) {
            bWorked = false;
            return bWorked;
        }


        // get fields if they exist
        int iMax = llParent.getChildCount();
        int x=0;

        while (x<iMax) {
            View v = llParent.getChildAt(x);
            String sField = (String) v.getTag();
            if (sField !=null && hmHousehold.containsKey(sField)) {
                if (v instanceof EditText) {
                    // validate against rules and get error message
                    EditText et = (EditText) v;
                    // Every EditText keyed in hmHousehold must have a case in checkField. Columns
                    // without one fail with "Unhandled validation field".
                    String sError = checkField(sField, et.getText().toString());
                    et.setError(sError);
                    if (sError != null) {
                        svMain.smoothScrollTo(0, et.getBottom());
                        mbValidateAllWorked=false;
                        statusReport(sError);
                        // Only the first error is reported and scrolled to. The rest of this
                        // layout is not checked.
                        break; // exit on first failure to answer question ..
                    }
                }

            }
            else {
                // age table specials
                if (sField !=null && sField.startsWith("Age")) {
                    if (v instanceof EditText) {
                        // already have validation messages set - just see if an error occurred
                        EditText et = (EditText) v;
                        // Age boxes are not re-checked here. Whatever error LocalAgesWatcher last
                        // set is trusted.
                        CharSequence sError = et.getError();
                        if (sError != null) {
                            svMain.smoothScrollTo(0, et.getBottom());
                            mbValidateAllWorked=false;
                            statusReport(sError.toString());
                            break; // exit on first failure to answer question ..
                        }
                    }
                }
                else {
                    // recursive call, also into the age table rows
                    if (v instanceof LinearLayout) {
                        validateAll((LinearLayout) v);
                    }
                }
            }
            x++; // move on
        }


        return mbValidateAllWorked;
    }

    /**
     * main validation work is done in textchanged watcher ..
     * @param group
     * @param checkedId
     */
    // Radio Group Listener
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mbChanged =true;

        String sField = (String) group.getTag();

        // Any radio group whose tag starts with "p" is a nominee field. Changing it drops the link
        // to the current nominee, so a photo taken next is treated as new.
        if (sField!= null && sField.startsWith("p")) {
            miPID=-1; // new image
        }
    }

    // Spinner - Nominee Relation, marital, etc
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String sField  = (String) parent.getTag();

        if (sField!=null && hmHousehold.containsKey(sField)) {
            // A spinner counts as changed only when the selection differs from the loaded value.
            // This keeps the selection made in setEditValues, and the first callback after layout,
            // from marking an edit.
            String sOldVal = hmHousehold.get(sField);
            String sVal = (String) parent.getItemAtPosition(position);
            if (sVal == null || !sVal.equals(sOldVal)) {
                mbChanged =true;
            }
        }
        else {
            mbChanged =true;
        }

    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // Focus listener
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Every focus gain or loss on a watched field re-runs the full validation and refreshes
        // the save button.
        doValidateAll();
    }

    /**
     * date picker callback, sets the DOB text field (the text watcher then validates it)
     * @param view
     * @param year
     * @param monthOfYear
     * @param dayOfMonth
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        EditText et = findViewById(R.id.edtpDOB);
        try {
            SimpleDateFormat dobFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();

            // monthOfYear is zero based, which is the same convention Calendar.set uses, so it is
            // passed through unchanged.
            cal.set(year,monthOfYear,dayOfMonth);
            // Setting the text fires LocalTextWatcher, which validates the DOB.
            et.setText(dobFormat.format(cal.getTime()));
        }
        catch (Exception e) {
            et.setError("a problem occurred setting date");
        }


    }

    // date button & date picker
    public void dateButton(View v) {
        EditText et = findViewById(R.id.edtpDOB);
        SimpleDateFormat dobFormat = new SimpleDateFormat("yyyy-MM-dd");
        dobFormat.setLenient(false);
        String sDate = et.getText().toString();
        int iYear = 2000;
        // Calendar months are zero based, so these defaults open the picker on 1 February 2000.
        int iMonth = 1;
        int iDay = 1;

        if (sDate.length()>0) {
            try {
                // Parsing is strict here. Text that doesn't parse is only logged, and the defaults
                // are kept.
                Date dob = dobFormat.parse(sDate);
                Calendar cal = Calendar.getInstance();
                cal.setTime(dob);
                iYear = cal.get(Calendar.YEAR);
                iMonth = cal.get(Calendar.MONTH);
                iDay = cal.get(Calendar.DAY_OF_MONTH);
            }
            catch (Exception e) {
                Log.e(TAG,"dateButton: ",e);
            }

        }

        DatePickerDialog dlgDate = new DatePickerDialog(this, this, iYear,iMonth,iDay);

        dlgDate.show();
    }


    // TODO get GPS from maps not from current? (Updated?)
    public void locationButton(View v) {
        // The coordinates are rounded to 5 decimal places, about 1.1 m of latitude, with a "."
        // whatever the device's locale, as parseDouble reads them.
        if (GPSService.isActive()==true) {
            Location loc = GPSService.lastLocation();
            ((EditText)findViewById(R.id.edtbLatitude)).setText(String.format(Locale.ROOT, "%.5f", loc.getLatitude()));
            ((EditText)findViewById(R.id.edtbLongitude)).setText(String.format(Locale.ROOT, "%.5f", loc.getLongitude()));
            Toast.makeText(HouseholdViewActivity.this,"Location set to 'here'",Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(HouseholdViewActivity.this,"Sorry location service is not on/ no location available",Toast.LENGTH_SHORT).show();
        }


        return;
    }

    /**
     * home page button, if changes have been made - it needs to
     * warn user that they will be lost ...
     */
    public void homeButton(View v) {
        // insert warning or save
        if (mbChanged==true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You have made changes to these values\nAre you sure you want to leave this page ?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        }
        else {
            // go to home page
            Intent intent = new Intent(HouseholdViewActivity.this,HouseholdListActivity.class);
            startActivity(intent);
        }
    }

    // camera button
    public void takePhoto(View v){
        // first check to see if there is a photo already

        String sFile = cSyncService.getNewLocalFileName(miPID,this);
        File f = new File(sFile);
        if (f!=null && f.exists())
        {
            // TODO allow take another photo
            // we need to update the old record and mark right so it doesn't get sent from server again ...
            Toast.makeText(this,"Overwriting nominee photo not yet implemented",Toast.LENGTH_LONG).show();
        }
        else {
            statusReport("Starting camera to get persons' picture..");
            // ACTION_IMAGE_CAPTURE is sent without EXTRA_OUTPUT, so the camera app returns only a
            // small bitmap in the "data" extra.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, HouseholdViewActivity.REQUEST_IMAGE_CAPTURE);
            }
            // rest is handled in onActivityResult
        }

    }


    /**
     * Main save button procedure
     * get all data from screen and store it as a pending change record
     * in rptNewHousehold
     * @param v
     */
    public void saveButton(View v) {
        // build the save record

        cvSave= new ContentValues();

        // The age values go in first, so cvSave always holds bAgeArray and bHouseholdCount before
        // the fields are read.
        Log.i(TAG,"saveButton: get ages");
        // fill in age array data ..
        getAgeTable();

        Log.i(TAG,"saveButton: get edit fields");
        // get data for self, once every field is valid
        if (validateAll(null) && getEditFields() && cvSave.size()>10) {
            Log.i(TAG,"saveButton: got values");
            // For a new household these hold -1. For an edit they point at the household and
            // nominee being changed.
            cvSave.put("bEditedHID",miHID);
            cvSave.put("bEditedPID",miPID);
            cvSave.put("bApproved",0);

            // if a new record add in stuff too ..
            if (miHID==-1) {
                // Creation details are added only for a new household.
                cvSave.put("bCreated",cUtils.getISODateUTC());
                cvSave.put("bActive",1);
            }
            // the picture of a new household's nominee, or of a changed nominee
            if (miNewNomineeImage >= 0) {
                cvSave.put("nhPicRef",miNewNomineeImage);  // TODO check this works ..
            }

            // and the 'addition' db cols
                cvSave.put("nhMachineID", cGlobal.getInstallationUUID());
                // Every save gets a fresh reference, so repeated saves produce separate pending
                // rows unless replace finds a conflicting key.
                String sUUID = cCryptoUtils.getShortRandomRef();
                cvSave.put("nhUUID", sUUID);
                cvSave.put("nhTimestamp", cUtils.getISOTimeStampUTC());
                cvSave.put("_ts", cUtils.getISOTimeStampUTC());

            // replace returns -1 when the insert fails.
            long x = cDatabase.db.replace("rptNewHousehold",null,cvSave);
            if (x<0) {
                statusReport("An error occurred saving the new data to the database");
            }
            else {
                cGlobal.cdb.logDBUpdate("REPLACE rptNewHousehold");
                mbChanged =false;
                Intent intent = new Intent(HouseholdViewActivity.this, HouseholdListActivity.class);
                startActivity(intent);
            }
        }
        else {
            statusReport("An error occurred getting values to save, check values and try again");
        }


        return;
    }

    /**
     * On success save the returned image to the local photo file
     * and link its version to the nominee
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                Bitmap imageBitmap = (Bitmap) extras.get("data");

                // Save file to the new filename
                File imageFile = new File(cSyncService.getNewLocalFileName(miPID,this)) ;
                try (FileOutputStream fOut = new FileOutputStream(imageFile)) {
                    // Saved as JPEG at quality 85. The stream is closed in any case. Any
                    // exception leaves the current image and the links unchanged.
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG,85,fOut);
                    fOut.flush();
                    // update image view
                    ivNominee.setImageBitmap(imageBitmap);
                    // get the version ..
                    Integer iVer = cSyncService.getImageVersion(imageFile.getAbsolutePath());
                    // if nominee exists set link
                    if (miPID>=0) {
                        if (iVer>=0) {
                            cGlobal.cdb.execute("UPDATE tblPerson SET pMainPhoto=" + iVer.toString() + " WHERE pID=" + miPID.toString());
                        }
                    }
                    else {
                        // we need to set the value for a new one
                        miNewNomineeImage = iVer;
                    }

                }
                catch (Exception e) {
                    Log.e(TAG,"onActivityResult: ",e);
                    Toast.makeText(this,"Nominee photo error, cannot decode & save",Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,"No nominee photo returned",Toast.LENGTH_LONG).show();
            }
        }
    }

    // specifics for validation in our activities


    /**
     * Field validation call
     * @param sField - FieldName (matches column name)
     * @param sVal - new value
     * @param sOrg - original value
     * @return - status either null for correct or error string
     */
    private String validateField(String sField, String sVal, String sOrg) {
        // Any error disables saving at once and marks the whole form invalid until the next full
        // validation passes.
        String sError = checkField(sField, sVal);
        tvStatus.setVisibility(View.VISIBLE);

        if (sError !=null) {
            // error upon error
                bnSave.setEnabled(false);
                statusReport(sError);
                mbValidateAllWorked=false;
        }

        return sError;
    }


    /**
     * Refresh the status report and save button
     */
    private void doValidateAll() {
        validateAll(null);
        LinearLayout ll = findViewById(R.id.llSave);
        // bnSave may also have been disabled directly by validateField. This line makes the full
        // pass decide.
        bnSave.setEnabled(mbValidateAllWorked);
        if (mbValidateAllWorked==true) {
            ll.setBackgroundColor(ContextCompat.getColor(this,R.color.lightgreen));
            if (mbChanged==true) {
                tvStatus.setText("remember to save your changes");
                tvStatus2.setText("Changes made- click save to save them");
            }
            else {
                tvStatus.setText("Save (no changes made?)");
                tvStatus2.setText("Click to save changes");
            }
        }
        else {
            ll.setBackgroundColor(ContextCompat.getColor(this,R.color.lightred));
        }

    }

    /**
     * sVal passed in is guaranteed not null
     * @param sField
     * @param sVal
     * @return error message or null if valid
     */
    private String checkField(String sField, String sVal) {
        String sError = null;

            Integer iLength = sVal.length();

            // type specific stuff on field.
            switch (sField) {
                case "pName":
                    // not minimum required for a human BUT we want surname at least
                    if (iLength<3 || iLength>64) {
                        sError = "Name must be between 3 and 64 characters long";
                    }
                    break;

                case "pGender":
                    // set this as M/F/O
                    if (!sVal.equals("Male") && !sVal.equals("Female") && !sVal.equals("Other") ) {
                        sError = "Gender must be Male, Female or Other";
                    }
                    break;

                case "pDOB":
                    try {
                        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // Strict parsing rejects impossible dates such as "2001-02-30". The age
                        // must be 10 to 90 inclusive.
                        isoFormat.setLenient(false);
                        Date dob = isoFormat.parse(sVal);
                        Integer iAge = cUtils.ageFromDOB(dob);
                        if (iAge <10 || iAge > 90) {
                            sError = "Nominee DOB must be between 10 and 90 years old (" + iAge.toString() + ")";
                        }
                    }
                    catch (Exception e) {
                       sError = "That Date does not look valid";
                    }
                    break;

                case "bHouseholdName":
                    if (iLength<3 || iLength>64) {
                        sError = "Name must be bwteen 3 and 64 characters long";
                    }
                    break;

                case "bLatitude":
                case "bLongitude":
                    // this is too deep but avoid using too much memory ..
                    Double dValue;
                    try
                    {
                        dValue = Double.parseDouble(sVal);
                        if (sField.equals("bLatitude")) {
                            // The lower bound is excluded and the upper bound is included. -90 is
                            // rejected and 90 is accepted, and likewise for -180 and 180.
                            if (dValue <= -90.0 || dValue > 90.0) {
                                sError = "Latitude must be a number -90 to +90";
                            }
                        }
                        else {
                            if (dValue <= -180.0 || dValue > 180.0) {
                                sError = "Longitude must be a number -180 to 180";
                            }
                        }
                    }
                    catch (Exception e) {
                        sError = sField.equals("bLatitude") ? "Latitude must be a valid number -90 to +90" : "Longitude must be a valid number -180 to +180"  ;
                    }

                    break;

                case "bBoma":
                    // An empty value is allowed. A single character is not.
                    if (iLength >0 && iLength<2) {
                        sError = "Boma must be at least 2 characters (or not set)";
                    }
                    break;

                case "bPayam":
                    if (iLength >0 && iLength<2) {
                        sError = "Payam must be at least 2 characters (or not set)";
                    }
                    break;

                case "bCounty":
                    if (iLength >0 && iLength<2) {
                        sError = "County must be at least 2 characters (or not set)";
                    }
                    break;

                case "bRegionCode":
                    if (iLength >0 && iLength<2) {
                        sError = "Region Code must be at least 2 characters (or not set)";
                    }
                    break;

                case "bCategory1":
                case "bCategory2":
                case "bCategory3":
                    if (iLength>64) {
                        sError = "Category can only be up to 64 characters";
                    }
                    break;

                case "bReferenceNo":
                    // Either empty or at least 10 characters.
                    if (iLength >0 && iLength<10) {
                        sError = "Reference must be at least 10 characters (or not set)";
                    }
                    break;

                // Accepts any value. These come from the age table, the server or fixed spinner
                // lists.
                case "bHouseholdCount":  // set by age table
                case "bActive":  // server sets active/not active
                case "bSkill": // has to be included with approved skill levels
                case "bNomineeRelation": // has to be included with given relation list
                    break;

                case "bNotes":
                    if (iLength>1024) {
                        sError = "Notes can only be up to 1024 characters";
                    }
                    break;

                default:
                    sError = "Unhandled validation field " + sField ;
                    break;
            }


        return sError;
    }


    // show a status message in both status fields
    private void statusReport(String sMsg) {
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(sMsg);
        tvStatus2.setVisibility(View.VISIBLE);
        tvStatus2.setText(sMsg);
        return;
    }


    /**
     * Observes changes made to a text box and validates the new value
     * using the field name held in the text box tag.
     * Text box tag must match the db field NAME
     */
    public class LocalTextWatcher implements TextWatcher {

        private EditText mEditText;
        private String msFieldName;             // raw field name, displayed name ?
        private String msOrgText;             // original text
        private Boolean mbIsPersonField;              // flag


        public LocalTextWatcher(EditText et) {
            mEditText = et;
            // Taken when the watcher is attached, which is after setEditValues, so this is the
            // loaded value.
            msOrgText = mEditText.getText().toString();
            msFieldName = (String) mEditText.getTag();
            if (msFieldName==null || msFieldName.length()<3) {
                Log.e(TAG, "LocalTextWatcher: invalid text for listening, no tag for field name ");
                // TODO error trap and/or disable observer here
            }
            // A null tag is logged above, but this line still throws NullPointerException on it.
            mbIsPersonField = msFieldName.startsWith("p");
        }

        // don't need
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable editable) {
            // validate the input of code
            Boolean bNeedValidAll = false;

            String sText = editable.toString();
            // check if worth checking ...
            String sError = validateField(msFieldName,sText,msOrgText);

            // This is read before setError overwrites it. If an earlier error has just been
            // cleared, the whole form is re-validated so the save button can come back on.
            if (sError==null && mEditText.getError() != null) {
                bNeedValidAll=true;
            }
            // update
            mEditText.setError(sError);

            // have we updated any of the values ...
            if (sError==null && mEditText.getError() != null) {
                bNeedValidAll=true;
            }



            // Only valid text that differs from the loaded text counts as a change. Editing any
            // "p" field unlinks the current nominee photo.
            if (sError == null && msOrgText.equals(sText)==false) {
                if (mbIsPersonField) {
                    miPID = -1; // reset photo
                }
                mbChanged = true;  // updated mode
            }

            if (bNeedValidAll) {
                doValidateAll();
            }


        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    /**
     * Observes changes made to an age table text box, validates the number
     * and stores it in the age values array at the index held in the tag ("Age" + index)
     */
    public class LocalAgesWatcher implements TextWatcher {

        private EditText mEditText;
        private String msFieldName;             // raw field name, displayed name ?
        private Integer miOrgAge;

        /**
         * miOrgAge stays null when the box starts empty.
         */
        public LocalAgesWatcher(EditText et) {
            mEditText = et;
            String sText = mEditText.getText().toString();
            if (sText.length()>0) {
                miOrgAge = Integer.parseInt(sText);
            }

            msFieldName = (String) mEditText.getTag();
            if (msFieldName==null || msFieldName.length()<3) {
                Log.e(TAG, "LocalAgesWatcher: invalid text for listening, no tag for field name ");
                // TODO error trap and/or disable observer here
            }
        }

        // don't need
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable editable) {
            // validate the input of code
            Boolean bNeedValidAll = false;

            String sText = editable.toString();
            // check if worth checking ...
            String sError = null;
            // -1 stays in place when parsing fails, so nothing is stored in that case.
            Integer iNew = -1; // neg value means don't process
            try {
                // get number then set
                iNew = Integer.parseInt(sText);

                // Each band and sex count must be 0 to 30 inclusive. Empty text fails to parse and
                // is reported as an error.
                if (iNew < 0 || iNew > 30) {
                    sError = "Number must be between 0 and 30";
                }
                else {
                    // The index comes from the tag after "Age". For example, "Age13" gives 13, the
                    // female count for band "6-12".
                    Integer iFld = Integer.parseInt(msFieldName.substring(3));
                    if (iFld < iNoBands*2 ) {
                        iAgeValues[iFld] = iNew;
                    }
                    else {
                        sError="programming error invalid index " + iFld.toString() ;

                    }

                }
            }
            catch (Exception e){
                // not a valid number (or invalid field tag)
                sError = "Error validaing number";
            }
            // have we updated any of the values ...
            if (sError == null && mEditText.getError() != null) {
                // A cleared error triggers a full re-validation so the form status can turn valid
                // again.
                bNeedValidAll=true;
            }
            // have updated
            mEditText.setError(sError);


            if (sError==null && iNew != miOrgAge) {
                mbChanged = true;
            }
            // need to update entire status (and the save button)
            if (bNeedValidAll || sError != null) {
                doValidateAll();
            }

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
