/*
 * Loads households, each joined with its nominee person, plus pending household requests from the
 * local database into a list of column-name to value maps. Pending requests are merged in: an edit
 * request marks the household it edits with "hasEdit", and a new-household request becomes an
 * extra row with bID "NEW" and "isNew". A Filter narrows the shown list by search words. The view
 * holder draws each row with a status border, a photo and a text summary. Taps on ordinary rows go
 * to an ItemClickListener; taps on pending rows only show a toast.
 */
package org.dorlaria.up2u;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class HouseholdAdapter extends RecyclerView.Adapter<HouseholdAdapter.hhViewHolder> implements Filterable {

    /**
     * Every row, unfiltered; the filter always searches this list. It is static, so all adapter
     * instances share it, and each constructor replaces it.
     */
    private static ArrayList<HashMap<String,String >> mData;
    /**
     * The rows on screen. getItemCount, getItem, onClick and drawView all index this list, never
     * mData, so positions refer to the filtered order.
     */
    private static ArrayList<HashMap<String,String >> mDataFiltered;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mctx;

    // data is passed into the constructor
    HouseholdAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.mctx = context;
        mData = new ArrayList<>();

        String sSQL;
        // LEFT JOIN keeps households that have no nominee; their person columns come back null,
        // and drawView shows them as "no-nominee". "WHERE 1" matches every row.
        sSQL = "SELECT * FROM tblHouseHold LEFT JOIN tblPerson ON bNomineePID =pID WHERE 1";

        Cursor cCurs;
        cCurs = cGlobal.cdb.query(sSQL);

        if (cCurs!= null) {
            if (cCurs.moveToFirst()) {
                do {
                    HashMap<String, String> hmRow = new HashMap<>();
                    int iColCount = cCurs.getColumnCount();
                    for (int ii = 0; ii<iColCount; ii++) {
                        String colName = cCurs.getColumnName(ii);
                        // If both joined tables share a column name, the later column's put
                        // overwrites the earlier value in hmRow. A SQL NULL comes back as null
                        // here.
                        String colVal = cCurs.getString(ii);
                        hmRow.put(colName, colVal);
                    }
                    mData.add(hmRow);
                } while (cCurs.moveToNext());
            }
            cCurs.close();
        }

        // Pending requests are those not yet approved, with bApproved 0 or NULL.
        cCurs = cGlobal.cdb.query("SELECT * FROM rptNewHouseHold WHERE bApproved=0 OR bApproved IS NULL");
        if (cCurs != null) {
            if (cCurs.moveToFirst()) {
                do {
                    HashMap<String, String> hmRow = new HashMap<>();
                    int iColCount = cCurs.getColumnCount();

                    for (int ii = 0; ii<iColCount; ii++) {
                        String colName = cCurs.getColumnName(ii);
                        String colVal = cCurs.getString(ii);
                        hmRow.put(colName, colVal);
                    }

                    String sEditedHID,sLocalId;
                    // check if new or edited
                    sEditedHID = hmRow.get("bEditedHID");
                    // A bEditedHID of "-1" marks a new-household request; any other value is the
                    // bID of the household being edited. For example, "42" finds the row whose bID
                    // is "42" and stores this request's nhLocalID in it as "hasEdit". The edit
                    // request itself is not added as a row, so an edit whose household is not in
                    // mData does not appear at all.
                    if (!sEditedHID.equals("-1")) {
                        // its an edit so find the household record and mark it as an edit in progress
                        sLocalId = hmRow.get("nhLocalID");
                        for (int ii=0; ii < mData.size(); ii++) {
                            if (mData.get(ii).get("bID").equals(sEditedHID)) {
                                mData.get(ii).put("hasEdit", sLocalId);
                                // Only the first household with a matching bID is marked.
                                break;
                            }
                        }
                    } else {
                        // its a new record so add a new pseudo-household record flagged as new
                        hmRow.put("isNew", "1");
                        // The "NEW" bID means onClick finds a bID and goes on to the isNew branch,
                        // which shows a toast instead of opening the row.
                        hmRow.put("bID","NEW");
                        mData.add(hmRow);
                    }

                } while (cCurs.moveToNext());
            }
            cCurs.close();
        }
        // mDataFiltered refers to the same list object as mData, not a copy, until a filter result
        // replaces it.
        mDataFiltered = mData;

    }


    // inflates the row layout from xml when needed
    @Override
    public hhViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The generic_rx_line layout must contain tvTitle, tvLabel and imgStatus, which the holder
        // looks up by id.
        View view = mInflater.inflate(R.layout.generic_rx_line, parent, false);
        return new hhViewHolder(view);
    }


    // binds the data to the view
    @Override
    public void onBindViewHolder(hhViewHolder holder, int position) {

        holder.drawView(position);
    }

    // total number of rows

    @Override
    public int getItemCount() {
        // Counts the filtered list, so after a search only the matching rows are laid out.
        return mDataFiltered.size();
    }

    HashMap<String,String> getItem(int position) {
        return mDataFiltered.get(position);
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call, and the list activity calls this on every text
        // change. Filter runs performFiltering on a worker thread and publishResults on the UI
        // thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<HashMap<String,String>> filteredResultsData = new ArrayList<>();

                // The text is lower-cased and trimmed, then split on runs of whitespace. For
                // example, "  Juba  Smith " gives the terms ["juba","smith"].
                String sSearch = constraint.toString().toLowerCase().trim();
                String[] arrSearchTerms;
                int iMaxRecords = 100;
                int iCount = 0;
                // Empty or blank search text skips matching and shows every row.
                if (!sSearch.isEmpty()) {
                    arrSearchTerms = sSearch.split("\\s+");
                    String sTerm;

                    String[] arrDisplaySectionFields;
                    // Only these eight columns are searched.
                    arrDisplaySectionFields =new String[] {
                            "bHouseholdName","pName",
                            "bReferenceNo","bCategory1", "bCategory2","bCategory3",
                            "bBoma", "bPayam"
                    };

                    Boolean bAllTheTermsMatched = true;
                    Boolean bThisTermMatched = false;
                    // A row is kept only when every term is a substring of at least one searched
                    // field, compared in lower case. For example, with the terms ["juba","smith"],
                    // a row with bBoma "Juba North" and pName "Smith" is kept; a row with no field
                    // containing "smith" is dropped.
                    for (HashMap<String, String> map : mData) {
                        bAllTheTermsMatched = true;

                        for (String strTerm : arrSearchTerms) {
                            bThisTermMatched = false;
                            for (String key : arrDisplaySectionFields) {
                                if (map.containsKey(key)) {
                                    sTerm = map.get(key);
                                    if (sTerm != null) {
                                        sTerm = sTerm.toLowerCase().trim();
                                        if (strTerm.length() > 0) {
                                            if (sTerm.contains(strTerm)) {
                                                bThisTermMatched = true;
                                            }
                                        }
                                        if (bThisTermMatched) {
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!bThisTermMatched) {
                                bAllTheTermsMatched = false;
                                break;
                            }
                        }
                        if (bAllTheTermsMatched) {
                            iCount += 1;
                            filteredResultsData.add(map);
                        }
                        // The check runs after the add, so with iMaxRecords at 100 the loop stops
                        // once 101 matching rows have been collected.
                        if (iCount > iMaxRecords) {
                            break;
                        }
                    }
                } else {
                    // Returns the mData list itself, so clearing the search restores the same full
                    // list object.
                    filteredResultsData = mData;
                }

                FilterResults filteredResults = new FilterResults();
                // Only values is set; publishResults reads nothing else from the result.
                filteredResults.values = filteredResultsData;

                return filteredResults;
            }

            @Override
            protected void publishResults(CharSequence t, FilterResults results) {
                if (results.values!= null && results.values instanceof ArrayList) {
                    // Swaps in the new list and redraws everything. A later tap or bind then
                    // indexes this new list.
                    mDataFiltered = (ArrayList<HashMap<String, String>>) results.values;
                    HouseholdAdapter.this.notifyDataSetChanged();
                }
            }
        };
    }


    // stores and recycles views as they are scrolled off screen
    public class hhViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View vBase;
        public TextView tvTitle;
        public TextView tvSubTitle;
        public ImageView ivStatus;

        hhViewHolder(View itemView) {
            super(itemView);
            vBase = itemView;
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubTitle = itemView.findViewById(R.id.tvLabel);
            ivStatus = itemView.findViewById(R.id.imgStatus);

            // The row and all three child views send their taps to the same onClick.
            vBase.setOnClickListener(this);
            tvTitle.setOnClickListener(this);
            tvSubTitle.setOnClickListener(this);
            ivStatus.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // no position while the list is laid out again after a change: the tap is ignored
            if (position == RecyclerView.NO_POSITION) { return; }
            HashMap<String,String> map;
            // The adapter position indexes the filtered list, matching what drawView showed at
            // that position.
            map = mDataFiltered.get(position);
            if (map.containsKey("bID")) {
                // pending edits and new records cannot be edited
                if (map.containsKey("hasEdit")) {
                    Toast.makeText(mctx,"You cannot edit this until the previous changes are approved" ,Toast.LENGTH_LONG ).show();
                } else if (map.containsKey("isNew")) {
                    Toast.makeText(mctx,"You cannot edit a new hosuehold request until it is approved (or rejected)" ,Toast.LENGTH_LONG ).show();
                } else {
                    // Passes the household's bID. setClickListener must have been called before
                    // any tap; the list activity calls it right after building the adapter.
                    mClickListener.onItemClick(map.get("bID"));
                }
            }
        }

        private void drawView(int position) {

            HashMap<String,String> map = mDataFiltered.get(position);

            String strActive = map.get("bActive");
            // A missing or null bActive counts as active.
            if (strActive == null) { strActive = "1"; }
            // Any text that is not an integer throws NumberFormatException here.
            Integer active = Integer.parseInt(strActive);

            String sVal;
            String sLabel="";
            // Checked in this order: a new request, then a pending edit (both yellow), then a
            // blocked household with bActive 0 (red), otherwise white. New rows are forced to
            // active 1, so they never get the BLOCKED suffix.
            if (map.containsKey("isNew")) {
                vBase.setBackgroundResource(R.drawable.round_border_yellow);
                active=1;
                sLabel = sLabel + "NEW Record pending acceptance: ";
            } else if (map.containsKey("hasEdit")) {
                vBase.setBackgroundResource(R.drawable.round_border_yellow);
                sLabel = sLabel + "Edit pending acceptance: ";
            } else {
                if (active == 0) {
                    vBase.setBackgroundResource(R.drawable.round_border_red);
                } else {
                    vBase.setBackgroundResource(R.drawable.round_border_white);
                }
            }

            Bitmap bmMainImage = null;

            if (map.containsKey("isNew")) {
                if (map.get("nhPicRef") != null) {
                  // A new request shows its own photo (index 0 up) when nhPicRef is set.
                  // Existing households show the nominee's photo, and the image is hidden when
                  // there is none.
                  Integer iPicLocalID = cUtils.atoi(map.get("nhPicRef"));
                  if (iPicLocalID >= 0) {
                      bmMainImage = cUtils.getNewPhoto(iPicLocalID, null);
                  }
                }
            } else {
                bmMainImage =  cUtils.getBeneMainPhoto(map.get("bNomineePID"), mctx);
            }

            if (bmMainImage != null) {
                ivStatus.setVisibility(View.VISIBLE);
                ivStatus.setImageBitmap(bmMainImage);
            } else {
                // GONE removes the image from the layout, so rows without a photo take no space
                // for it.
                ivStatus.setVisibility(View.GONE);
            }

            String sName;
            // Gives "bHouseholdName (bReferenceNo): pName", or ": no-nominee" when pName is
            // absent or null (a household without a nominee).
            sName = map.get("bHouseholdName") +
               " (" + map.get("bReferenceNo") + ")";
            if (map.get("pName") != null) {
                sName = sName + ": " + map.get("pName");
            } else {
                sName = sName + ": no-nominee";
            }
            tvTitle.setText(sName);

            sVal = map.get("bBoma");
            // Each non-empty field after bBoma is appended with ", ". For example, bBoma "A",
            // bPayam "B" and three empty categories give "A, B". With an empty bBoma the same row
            // gives ", B". Any pending prefix comes first, as in "Edit pending acceptance: A, B".
            if (sVal.length() > 0) { sLabel = sLabel + sVal; }
            sVal = map.get("bPayam");
            if (sVal.length() > 0) { sLabel += ", " + sVal; }
            sVal = map.get("bCategory1");
            if (sVal.length() > 0) { sLabel += ", " + sVal; }
            sVal = map.get("bCategory2");
            if (sVal.length() > 0) { sLabel += ", " + sVal; }
            sVal = map.get("bCategory3");
            if (sVal.length() > 0) { sLabel += ", " + sVal; }

            if (active == 0) {
                // This is appended with no space after the comma, as in "A, B,Household BLOCKED".
                sLabel +=  ",Household BLOCKED";
            }
            tvSubTitle.setText(sLabel);
        }
    }

    // allows clicks events to be caught
    public interface ItemClickListener {
        /**
         * Receives the bID of the row that was tapped.
         */
        void onItemClick(String selectedHousehold);
    }
}
