/*
 * Shows the driver's remaining credit balance. onCreate binds the label and the back button and
 * applies the font. It then starts a background thread that posts the stored driverId to the
 * ACB_getRemainingCredits service and passes the response to the UI thread, which fills the label.
 * The back button and the system back key both close the screen through the same two
 * AutocabApplication calls.
 */
package com.ixdatia.driver.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdatia.driver.AutocabApplication;
import com.ixdatia.driver.BaseActivity;
import com.ixdatia.driver.R;
import com.ixdatia.driver.utility.CommonUtility;
import com.ixdatia.driver.webserver.JsonPostRequestServices;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RemainingCreditsActivity extends BaseActivity {

	ImageButton btnBack;
	TextView txtCredit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AutocabApplication.add(this);
		setContentView(R.layout.activity_creaditremained);
		txtCredit = (TextView) findViewById(R.id.textView_credits);
		 btnBack = (ImageButton) findViewById(R.id.btnBack);
		 
		CommonUtility.setFont(this, "HelveticaNeue.ttf", txtCredit,
				findViewById(R.id.txtview_appcopyright_footer));
		btnBack.setOnClickListener(clickListener);
		// The fetch starts only after txtCredit is bound, because the UI-thread callback writes
		// into it.
		getRemaininCredits();
		}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				AutocabApplication.finishOne(RemainingCreditsActivity.this);	
				AutocabApplication.removeAll();
			
		}
	};
	
	@Override
	public void onBackPressed() {
		AutocabApplication.finishOne(this);
		AutocabApplication.removeAll();
	}
	public void getRemaininCredits(){
		final Thread t = new Thread(new Runnable() {
            public void run()
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                ArrayList<NameValuePair> arrStrings = new ArrayList<NameValuePair>();
               String userid = CommonUtility.getApplicationPreferences(RemainingCreditsActivity.this, "driverId");
				arrStrings.add(new BasicNameValuePair("userId", userid));
                final JSONObject jsonObject = JsonPostRequestServices.getDataWithURL(RemainingCreditsActivity.this, "ACB_getRemainingCredits",arrStrings);
                // Views may only be changed on the UI thread, so the response is posted here
                // rather than applied on the worker. A null response also ends in the catch below,
                // since NullPointerException is an Exception.
                RemainingCreditsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                        	// If "data" or "credit" is missing or fails to parse, the label stays
                        	// unchanged and an alert tells the user.
                        	JSONObject jsonInfo = new JSONObject(jsonObject.getString("data"));
                			// The credit is appended to whatever text the label already holds. If
                			// the label reads "Credits: " and credit is "25", it becomes "Credits:
                			// 25". Calling this method a second time would append again.
                			txtCredit.setText(txtCredit.getText().toString() + jsonInfo.getString("credit"));
                        } catch(Exception e){
                        	CommonUtility.showAlertDialog("Message", "No Data Found From Server.", RemainingCreditsActivity.this, false);
                        }
                    }
                });
            }
        });
        t.start();	
	}
}
