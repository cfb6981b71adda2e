/*
 * Shows a full-screen notice that something was blocked, choosing the message from an integer
 * intent extra and offering one exit button. The text and button are wired in onResume, so each
 * return to the screen rereads the extra. onStop finishes the activity, so it does not stay in the
 * back stack once it leaves the foreground. The back key does nothing here.
 */
package com.pelmenix.parentcontrol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BlockWindowActivity extends Activity implements View.OnClickListener{

    private Button exitButton;
    private TextView messageText;
    /**
     * Code read from the "block_message" extra in setupViews; onClick checks it again to pick
     * where the exit button goes.
     */
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_window);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because the activity finishes when stopped, pressing home or switching apps discards it,
        // and a later block has to start it again with a new intent.
        finish();
    }

    @Override
    public void onBackPressed() {
        //disable back button
    }


    public void setupViews() {
        messageText = (TextView)findViewById(R.id.block_text);
        // The generic message is set first, so a missing extra (which reads as 0) or any code
        // other than 110 to 113 keeps that text.
        messageText.setText(getResources().getString(R.string.block_message));
        type = getIntent().getIntExtra("block_message", 0);
        switch(type) {
            case 110:
                messageText.setText(getResources().getString(R.string.block_call_message));
                break;
            case 111:
                messageText.setText(getResources().getString(R.string.block_data_message));
                break;
            case 112:
                messageText.setText(getResources().getString(R.string.block_sms_message));
                break;
            case 113:
                messageText.setText(getResources().getString(R.string.block_url_message));
                break;
        }

        exitButton = (Button)findViewById(R.id.exit);
        exitButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Blocked URLs send the user to a blank page, anything else goes to the home screen
        if(type != 113) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is set on the home intent so the launcher comes up as its own task rather
            // than inside this one.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            Intent itemWebView = new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank"));
            itemWebView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(itemWebView);
        }
    }
}
