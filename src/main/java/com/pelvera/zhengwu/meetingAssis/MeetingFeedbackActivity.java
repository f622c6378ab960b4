/*
 * Lets the user answer a meeting invitation: it shows the meeting name passed in by the caller,
 * collects a reply text and a join or decline choice, and posts them together with the stored user
 * name as "mobile". submit builds a spinner dialog and calls loadData, whose request shows that
 * dialog in onStart and dismisses it in each outcome. A success response closes the screen, while
 * a failed or rejected one leaves it open so the user can submit again.
 */
package com.pelvera.zhengwu.meetingAssis;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.BaseActivity;
import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.example.lchaobase.utils.PreferencesUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class MeetingFeedbackActivity extends BaseActivity {
    private String meetingID;
    private FinalHttp fh = new FinalHttp ();
    private TextView meetingName;
    private EditText meetingEditText;
    private RadioButton meetingRadioYes;
    private ProgressDialog mpDialog;
    private String mPhoneNum;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.metting_feedback_activity);
        
        // The "id" and "name" extras match the keys that MeetingMyFragment's feedback button puts
        // on its intent.
        meetingID = getIntent().getStringExtra("id");
        meetingName = (TextView)findViewById(R.id.meeting_feedback_name);
        meetingEditText = (EditText)findViewById(R.id.meeting_feedback_editText);
        meetingRadioYes = (RadioButton)findViewById(R.id.meeting_feedback_radioYes);
        
        meetingName.setText(getIntent().getStringExtra("name"));

        // This reads the same preference file and key as MeetingMyFragment, so the reply goes out
        // under the user the meeting list was fetched for; the default is an empty string.
        mPhoneNum = PreferencesUtils.getStringPreference(this,  "UserInfo", "userName", "");
    }
    
    public void backPress(View v)
    {
    	finish();
    }
    
    /**
     * The dialog is only configured here, not shown, and it must exist before loadData runs
     * because every request callback shows or dismisses mpDialog.
     */
    public void submit(View v)
    {
    	mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
        mpDialog.setTitle("操作提示");
        mpDialog.setIcon(R.drawable.ic_launcher);
		mpDialog.setMessage("信息提交中...");// 设置提示框的消息
		mpDialog.setCancelable(false);
		loadData();
    }	

	public void loadData() {
		fh.configRequestExecutionRetryCount(1);
		
        AjaxParams params = new AjaxParams();
        params.put("meetingId", meetingID);
        params.put("mobile", mPhoneNum);
        params.put("replyContent", meetingEditText.getText().toString());
        // "yes" sends "1" and anything else sends "0".
        if(meetingRadioYes.isChecked())
        {
        	params.put("isJoin", "1");
        }
        else
        {
        	params.put("isJoin", "0");
        }
        
        fh.post(MyApplicationApi.MEETING_FEEDBACK, params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                // Any response text containing a lowercase "f" counts as a rejection, and the
                // screen stays open with the entered reply so it can be resubmitted; any other
                // text closes the screen.
                if (t.toString().contains("f")) {
                    mpDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "提交失败,请重试", Toast.LENGTH_SHORT).show();
				} else {
					mpDialog.dismiss();
					Toast.makeText(getApplicationContext(), "信息提交成功", Toast.LENGTH_SHORT).show();
                    finish();
				}
            }
            
            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
                mpDialog.dismiss();
                Toast.makeText(getApplicationContext(), "提交失败,请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart() {
                super.onStart();
                // The spinner appears only once the request starts, and because it is
                // non-cancelable it stays up until onSuccess or onFailure dismisses it.
                mpDialog.show();
            }

            @Override
            public void onLoading(long count, long current) {
            	super.onLoading(count, current);
            }
        });
    }
}
