/*
 * Shows the summary of one meeting. On view creation it posts the stored user name and the meeting
 * id to the meeting-summary endpoint, then fills text views from the "meeting" object of the JSON
 * reply. A loading-indicator view and a content view swap visibility: the request's start hook
 * shows the indicator, and a parsed reply shows the content. A failed request or an unparsable
 * reply turns the indicator text into a tap-to-retry control that calls loadData again.
 */
package com.pelvera.zhengwu.meetingAssis;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.example.lchaobase.utils.PreferencesUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议概要
 */
public class MeetingSummaryFragment extends Fragment {

	/**
	 * Read from the fragment arguments in onCreate and sent as the meetingId request parameter.
	 */
	private String meetingID;
	private TextView meetingName, meetingTime, meetingAddr, meetingTel, meetingContent,
			meetingDining, meetingOther;
	/**
	 * Container of the summary fields; hidden while loading and shown only after a reply parses.
	 */
	private View activity_content;
	/**
	 * Holds the progress bar and status text, and doubles as the retry control after a failure.
	 */
	private View activity_indicator;
	private ProgressBar indicator_pb;
	private TextView indicator_tv;

	/**
	 * One client per fragment instance, reused by every retry.
	 */
	private FinalHttp fh = new FinalHttp();

	/**
	 * position is not used and no arguments are attached here, so a caller must still set an
	 * arguments bundle holding an "id" string before onCreate runs.
	 */
	public static MeetingSummaryFragment newInstance(int position) {
		MeetingSummaryFragment f = new MeetingSummaryFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires a non-null arguments bundle; if the "id" key is absent, meetingID stays null
		// and is posted as such.
		meetingID = getArguments().getString("id");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_metting_summary,
				container, false);
		activity_content = root.findViewById(R.id.activity_content);
		activity_indicator = root.findViewById(R.id.activity_indicator);
		indicator_pb = (ProgressBar) root
				.findViewById(R.id.activity_indicator_pb);
		indicator_tv = (TextView) root
				.findViewById(R.id.activity_indicator_tv);
		meetingName = (TextView) root.findViewById(R.id.meeting_summary_name);
		meetingTime = (TextView) root.findViewById(R.id.meeting_summary_time);
		meetingAddr = (TextView) root.findViewById(R.id.meeting_summary_addr);
		meetingTel = (TextView) root.findViewById(R.id.meeting_summary_tel);
		meetingContent = (TextView) root
				.findViewById(R.id.meeting_summary_content);
		meetingDining = (TextView) root
				.findViewById(R.id.meeting_summary_dining);
		meetingOther = (TextView) root.findViewById(R.id.meeting_summary_other);
		// All views must be bound before loadData, because its callbacks write straight into these
		// fields.
		loadData();
		return root;
	}

	public void loadData() {
		// Sets two retries on the shared client; each retry calls this again with the same value.
		fh.configRequestExecutionRetryCount(2);
		AjaxParams param = new AjaxParams();
		// The stored user name, or an empty string if none was saved, is sent as mobile.
		param.put(
				"mobile",
				PreferencesUtils.getStringPreference(getActivity(), "UserInfo",
						"userName", ""));
		param.put("meetingId", meetingID);
		fh.post(MyApplicationApi.MEETING_SUMMARY, param,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						try {
							// A missing key or a reply that is not the expected object throws
							// JSONException and falls to the retry path, leaving the content
							// hidden.
							JSONObject content = new JSONObject(t.toString())
									.getJSONObject("meeting");
							meetingName.setText(content.getString("meetName"));
							meetingTime.setText(content.getString("meetTime"));
							meetingAddr.setText(content.getString("meetAddr"));
							// Html.fromHtml turns markup in the text into styled spans instead of
							// showing the tags.
							meetingContent.setText(Html.fromHtml(content
									.getString("meetingContent")));
							// org.json getString turns a JSON null into the text "null", so this
							// catches both a null field and that literal string; either shows the
							// placeholder.
							if (content.getString("telephone").equals("null")) {
								meetingTel.setText("无");
							} else {
								meetingTel.setText(content
										.getString("telephone"));
							}
							if (content.getString("diningPlan").equals("null")) {
								meetingDining.setText("无");
							} else {
								meetingDining.setText(Html.fromHtml(content
										.getString("diningPlan")));
							}
							if (content.getString("other").equals("null")) {
								meetingOther.setText("无");
							} else {
								meetingOther.setText(Html.fromHtml(content
										.getString("other")));
							}
							activity_content.setVisibility(View.VISIBLE);
							activity_indicator.setVisibility(View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
							// Same retry setup as onFailure; the click handler re-enters loadData,
							// whose onStart makes the text unclickable again.
							indicator_tv.setText("数据加载失败,点我重试");
							indicator_tv.setClickable(true);
							indicator_pb.setVisibility(View.GONE);
							indicator_tv
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											loadData();
										}
									});
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						indicator_tv.setText("数据加载失败,点我重试");
						indicator_tv.setClickable(true);
						indicator_pb.setVisibility(View.GONE);
						indicator_tv
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										loadData();
									}
								});
					}

					@Override
					public void onStart() {
						super.onStart();
						// Runs before each attempt, retries included, resetting the screen to the
						// loading state.
						activity_content.setVisibility(View.GONE);
						activity_indicator.setVisibility(View.VISIBLE);
						indicator_pb.setVisibility(View.VISIBLE);
						indicator_tv.setText("数据加载中...");
						indicator_tv.setClickable(false);
					}

					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

				});
	}
}
