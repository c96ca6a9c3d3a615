/*
 * Draws one chip purchase option as a table row: an icon on a grey backing, a name line, a chips
 * line and a right-aligned cost, all placed by fixed dp margins inside one RelativeLayout.
 * loadRowData copies the fields of a JSON object into these views. It also keeps the button text,
 * action and action value, which the getters return to whoever handles the row's click. Any field
 * missing from the JSON keeps its default text, colour or null value.
 */
package com.taldevik.ace;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreChipsTableRow extends TableRow {
    /**
     * Kept so that loadRowData can pass it to AsyncImage when loading the icon.
     */
    private Context mContext;
    
    private ImageView mIcon;
    private TextView mNameText;
    private TextView mChipsText;
    private TextView mCostText;
    
    private boolean mEnabled;
    private String mButtonText;
    private String mButtonAction;
    private String mButtonActionValue;
    private String mCostValue;
    
    public MoreChipsTableRow(Context context) {
        super(context);
        
        mContext = context;
        
        // The single child of the row, so every element is placed by its own margins and not by
        // table columns.
        RelativeLayout margins = new RelativeLayout(context);
        addView(margins);
        
        // At 46x31 dp and offset 7,5, the grey view extends 1 dp past each edge of the 44x29 icon
        // at 8,6, which forms a 1 dp border.
        View iconBG = new View(mContext);
        iconBG.setBackgroundColor(Util.getColor("lightGray"));
        RelativeLayout.LayoutParams iconBGParams = new RelativeLayout.LayoutParams(Util.dpAsPx(46), Util.dpAsPx(31));
        iconBGParams.setMargins(Util.dpAsPx(7), Util.dpAsPx(5), 0, 0);
        margins.addView(iconBG, iconBGParams);
        
        mIcon = new ImageView(mContext);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(Util.dpAsPx(44), Util.dpAsPx(29));
        iconParams.setMargins(Util.dpAsPx(8), Util.dpAsPx(6), 0, 0);
        margins.addView(mIcon, iconParams);
        
        mNameText = new TextView(mContext);
        mNameText.setTextSize(12);
        mNameText.setTextColor(Util.getColor("white"));
        mNameText.setTypeface(Typeface.SANS_SERIF);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(Util.dpAsPx(140), Util.dpAsPx(14));
        // A left margin of 57 dp clears the icon, which ends at 8 + 44 = 52 dp.
        nameParams.setMargins(Util.dpAsPx(57), Util.dpAsPx(6), 0, 0);
        margins.addView(mNameText, nameParams);
        
        mChipsText = new TextView(mContext);
        mChipsText.setTextSize(12);
        mChipsText.setTextColor(Util.getColor("lightGray"));
        mChipsText.setTypeface(Typeface.SANS_SERIF);
        RelativeLayout.LayoutParams chipsParams = new RelativeLayout.LayoutParams(Util.dpAsPx(220), Util.dpAsPx(14));
        // The top margin of 20 dp places this line just below the name line, which starts at 6 dp
        // and is 14 dp tall.
        chipsParams.setMargins(Util.dpAsPx(57), Util.dpAsPx(20), 0, 0);
        margins.addView(mChipsText, chipsParams);
        
        mCostText = new TextView(mContext);
        mCostText.setTextSize(12);
        mCostText.setTextColor(Util.getColor("white"));
        mCostText.setTypeface(Typeface.SANS_SERIF);
        RelativeLayout.LayoutParams costParams = new RelativeLayout.LayoutParams(Util.dpAsPx(80), Util.dpAsPx(14));
        // Aligned to the right edge with a 3 dp margin, independent of the text widths on the
        // left.
        costParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        costParams.setMargins(0, Util.dpAsPx(6), Util.dpAsPx(3), 0);
        margins.addView(mCostText, costParams);
    }
    
    public String getButtonAction() {
        return mButtonAction;
    }
    
    public String getButtonActionValue() {
        return mButtonActionValue;
    }
    
    public String getButtonText() {
        return mButtonText;
    }
    
    public void loadRowData(JSONObject inRowData) {
        // A null object leaves every view and field at its default.
        if (null == inRowData) {
            return;
        }
        
        try {
            // A missing key counts as enabled, but a value that cannot be read as a boolean throws
            // and skips every field after it.
            mEnabled = inRowData.has("enabled") ? inRowData.getBoolean("enabled") : true;
            setEnabled(mEnabled);
            
            if (inRowData.has("buttonActionValue")) {
                mButtonActionValue = inRowData.getString("buttonActionValue");
            }
            
            if (inRowData.has("chipsColor")) {
                mChipsText.setTextColor(Util.getColor(inRowData.getString("chipsColor")));
            }
            
            if (inRowData.has("costColor")) {
                mCostText.setTextColor(Util.getColor(inRowData.getString("costColor")));
            }
            
            if (inRowData.has("nameText")) {
                mNameText.setText(inRowData.getString("nameText"));
            }
            
            inRowData.has("type");
            inRowData.has("productID");
            if (inRowData.has("buttonAction")) {
                mButtonAction = inRowData.getString("buttonAction");
            }
            
            if (inRowData.has("chipsText")) {
                mChipsText.setText(inRowData.getString("chipsText"));
            }
            
            if (inRowData.has("costText")) {
                mCostText.setText(inRowData.getString("costText"));
            }
            
            if (inRowData.has("iconName")) {
                // If getImage returns null the icon stays empty; otherwise the ImageView is
                // registered to receive the image.
                AsyncImage image = AsyncImage.getImage(mContext, inRowData.getString("iconName"), true);
                
                if (null != image) {
                image.registerForUpdate(mIcon);
                }
            }
            
            if (inRowData.has("costValue")) {
                mCostValue = inRowData.getString("costValue");
            }
            
            if (inRowData.has("nameColor")) {
                mNameText.setTextColor(Util.getColor(inRowData.getString("nameColor")));
            }
            
            if (inRowData.has("buttonText")) {
                mButtonText = inRowData.getString("buttonText");
            }
        }    // ** try
        catch (JSONException e) {
            // Fields read before the failing key stay applied, and the remaining fields are left
            // unset.
            e.printStackTrace();
        }
    }
}    // ** MoreChipsTableRow
