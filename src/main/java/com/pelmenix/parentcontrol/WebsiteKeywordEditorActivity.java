/*
 * Edits one website keyword in a theme's browser white list. The launching intent decides the
 * mode: without an _id extra the field starts empty and Save adds the text under profile_id. With
 * an _id, the field is prefilled from website_keyword and Save overwrites that entry. Both Save
 * and Cancel close the screen.
 */
package com.pelmenix.parentcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class WebsiteKeywordEditorActivity extends Activity 
{
    private Context mContext;
    
    private String mThemeId;
    /**
     * -1 marks a new keyword, and it is also the default read from the intent.
     */
    private int mId = -1;
    private String mWebsiteKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mContext = getApplicationContext();
        
        setContentView(R.layout.activity_website_keyword_editor);
        
        Intent intent = getIntent();
        mThemeId = intent.getStringExtra("profile_id");
        mId = intent.getIntExtra("_id", -1);
        
        if (mId != -1)
        {
            mWebsiteKeyword = intent.getStringExtra("website_keyword");
            
            EditText keyword = (EditText) findViewById(R.id.website_keyword);
            keyword.setText(mWebsiteKeyword);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save_cancel, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        
        switch (item.getItemId())
        {
        case R.id.menu_save:
            {
                EditText keyword = (EditText) findViewById(R.id.website_keyword);
                // Empty text is saved as an empty string, since nothing is validated here.
                String keywordStr = keyword.getText().toString();
                
                // New entries need mThemeId, while edits are addressed by row id alone, so the
                // theme extra goes unused on that path.
                if (mId == -1)
                {
                    BrowserWhiteListHelper.addWebsiteKeyword(mContext, mThemeId, keywordStr);    
                }
                else
                {
                    BrowserWhiteListHelper.updateWebsiteKeyword(mContext, mId, keywordStr);
                }
                
                this.finish();
            }
            break;
            
        case R.id.menu_cancel:
            this.finish();
            break;
            
        default:
            // Items that are not from this menu go to the default handling, and its result is
            // returned.
            ret = super.onOptionsItemSelected(item);
            break;
        }
        
        return ret;
    }

}
