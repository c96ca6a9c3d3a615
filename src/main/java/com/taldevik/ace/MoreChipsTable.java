/*
 * Shows chip purchase options in a table inside a scroll view, with a spinner and a downloading
 * label visible until the data arrives. The constructor looks up the three views and hides the
 * table. loadMainTableArray then rebuilds the table from a JSON array: string entries become gold
 * section headers, and object entries become MoreChipsTableRow views with alternating backgrounds
 * and a shared click listener. After that it hides the loading views. unselectRows resets each
 * row's background to its alternating tile.
 */
package com.taldevik.ace;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreChipsTable {
    /**
     * Indexed by position parity: even positions use list_tile02 and odd positions use
     * list_tile01.
     */
    private static final int[] ROW_BG = {R.drawable.list_tile02, R.drawable.list_tile01};
    
    private ScrollView mScrollView;
    private TableLayout mMainTable;
    
    private ProgressBar mSpinner;
    private TextView mDownloadingLabel;
    
    /**
     * All three views are found inside the scroll view, so its layout must contain these ids for
     * the constructor to work.
     */
    public MoreChipsTable(ScrollView inScrollView) {
        mScrollView = inScrollView;
        mMainTable = (TableLayout)inScrollView.findViewById(R.id.chips_table_layout);
        
        mSpinner = (ProgressBar)inScrollView.findViewById(R.id.chips_downloading_spinner);
        mDownloadingLabel = (TextView)inScrollView.findViewById(R.id.chips_downloading);
        
        mMainTable.setVisibility(View.INVISIBLE);
        
        mSpinner.setVisibility(View.VISIBLE);
        mDownloadingLabel.setVisibility(View.VISIBLE);
    }
    
    public void loadMainTableArray(JSONArray inTableData, View.OnClickListener inClickListener) {
        // A null array returns early and leaves the spinner and label showing.
        if (null == inTableData) {
            return;
        }
        
        // Clearing first stops a second load from adding its rows after the old ones.
        if (mMainTable.getChildCount() > 0) {
            mMainTable.removeAllViews();
        }
        
        for (int row = 0; row < inTableData.length(); row++) {
            // Null entries are skipped but still count toward the row index used for the
            // background parity.
            if (inTableData.isNull(row)) {
                continue;
            }
            
            try {
                Object rowObject = inTableData.get(row);
                
                // Exact class checks: only String and JSONObject entries are shown, and numbers or
                // nested arrays are silently skipped.
                if (rowObject.getClass().equals(String.class)) {
                    TextView sectionText = new TextView(mScrollView.getContext());
                    sectionText.setText(inTableData.getString(row));
                    sectionText.setTextColor(Util.getColor("gold"));
                    mMainTable.addView(sectionText);
                }
                else if (rowObject.getClass().equals(JSONObject.class)) {
                    MoreChipsTableRow chipsRow = new MoreChipsTableRow(mScrollView.getContext());
                    
                    chipsRow.loadRowData(inTableData.getJSONObject(row));
                    
                    // Parity comes from the array index, so headers count too: for ["Packs",
                    // {...}, {...}], the rows at indexes 1 and 2 get list_tile01 and then
                    // list_tile02.
                    chipsRow.setBackgroundResource(ROW_BG[row % 2]);
                    
                    chipsRow.setOnClickListener(inClickListener);
                    
                    mMainTable.addView(chipsRow);
                }
            }    // ** try
            catch (JSONException e) {
                // A bad entry is skipped and the loop moves on to the next one.
                e.printStackTrace();
            }    // ** catch
        }    // ** for each row
        
        mMainTable.setVisibility(View.VISIBLE);
        
        mSpinner.setVisibility(View.INVISIBLE);
        mDownloadingLabel.setVisibility(View.INVISIBLE);
    }
    
    public void setupMainTableDataArray() {
        
    }
    
    public void addOption(String inIconName, float inCost, int inValue, ImageView inCostImage) {
        
    }
    
    public void addOption(String inTitle, float inCost, int inValue, String inNotes, ImageView inIconView) {
        
    }
    
    public void addOptionWithNameText(String inNameText, String inNameColor, String inCostText, String inCostColor, String inChipsText,
                                      String inChipsColor, String inButtonText, String inButtonAction, String inButtonActionValue, String inIconName, boolean inButtonEnabled) {
        
    }
    
    public void refresh() {
        // Only asks the scroll view to redraw and does not reload any data.
        mScrollView.invalidate();
    }
    
    public void unselectRows() {
        // Uses the child position, which equals the load-time array index only when no entries
        // were skipped during loading.
        for(int i = 0; i < mMainTable.getChildCount() ; i++) {
            if(mMainTable.getChildAt(i).getClass().equals(MoreChipsTableRow.class)) {
                MoreChipsTableRow row = (MoreChipsTableRow)mMainTable.getChildAt(i);
                
                // If even, use the "even" bg
                row.setBackgroundResource(ROW_BG[i % 2]);
            }
        }
    }
}    // ** MoreChipsTable
