/*
 * Runs a feedback form with two free-text fields, a contact field and an optional screenshot, and
 * sends it through CMApplication.advice. The send button needs at least one non-empty text field
 * and a working network. It shows the host's progress dialog while the text is sent. Only after
 * that succeeds does it start a second advice call for the picture, then clear the form with
 * reset. picName and picPah describe the attached screenshot: onActivityResult sets them after the
 * picture picker returns, and the delete option, reset or a new view clears them.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.hk.R;

import java.io.File;

public class CMSuggestionFragment extends CMBaseMainFragment {
	private EditText sugesstion_proposal, sugesstion_advice, sugesstion_contact;

	private TextView sugesstion_pic;

	private CMApplication cmApplication;
	private CMMainActivity cmMainActivity;
	/**
	 * Request code passed to getPicFromLib and matched in onActivityResult to recognise the
	 * picker's result.
	 */
	private static final int CALL_PIC = 7;
	/**
	 * picName is the name shown for the picked image and picPah the path of the local copy that is
	 * compressed, uploaded and deleted; both are null when nothing is attached.
	 */
	private String picName, picPah;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sugesstion, null);
		initTCActionbarFromView(view);
		cmApplication = (CMApplication) getHostActivty().getApplication();
		cmMainActivity = (CMMainActivity) getHostActivty();
		tc_action_bar_title.setText("意见与建议");
		setLeftAction(R.drawable.cm_action_bar_my, TC_NO_RES_ID, new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftKeyBroad(sugesstion_advice);
				cmMainActivity.showLeft();

			}
		});
		setRightAction(com.tc.R.drawable.tc_action_bar_send, com.tc.R.color.tc_action_bar_btn_bg_blue, new OnClickListener() {

			@Override
			public void onClick(View v) {
				String proposal = sugesstion_proposal.getEditableText().toString().trim();
				String advice = sugesstion_advice.getEditableText().toString().trim();
				// The contact field alone does not count as content; if both fields are empty
				// after trimming, only the dialog is shown and nothing is sent.
				if (TextUtils.isEmpty(proposal) && TextUtils.isEmpty(advice)) {
					new AlertDialog.Builder(getActivity()).setTitle("内容为空").setMessage("你是不是忘记填写内容了？").setPositiveButton
							(android.R.string.yes, null).show();
				} else {
					if (TCUtil.isNetAvailable(cmApplication)) {
						CMProgressDialog progressDialog = cmMainActivity.getCMProgressDialog();
						progressDialog.setMessage("发送中...");
						progressDialog.show();
						// The fifth argument only says whether a screenshot will follow; the
						// picture itself goes in the separate call made after this one succeeds.
						cmApplication.advice(picName, proposal, advice, sugesstion_contact.getEditableText().toString(), picPah != null, new TCStatusListener() {

							@Override
							public void onTCStatus(boolean status, Object object) {
								// The dialog is dismissed on both outcomes before the status is
								// checked.
								cmMainActivity.getCMProgressDialog().dismiss();
								if (status) {
									Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
									cmMainActivity.showLeft();
									// picName and picPah are read here as call arguments, so the
									// reset below does not affect the upload already started.
									if (picName != null) {
										cmApplication.advice(picName, picPah, new TCStatusListener() {

											@Override
											public void onTCStatus(boolean status, Object object) {
												// The returned object is taken as the path to
												// delete, whether the upload succeeded or not.
												TCUtil.deleteFile((String) object);
												Toast.makeText(cmApplication, "截图发送" + (status ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
											}
										});
									}
									// The form is cleared as soon as the upload starts, not when
									// it finishes.
									reset();
								} else {
									// On failure the form keeps its contents so the user can send
									// again.
									Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
								}

							}
						});
					} else {
						Toast.makeText(cmApplication, "没有检测到网络，请检查连接是否可用", Toast.LENGTH_SHORT).show();
					}

				}
			}
		});
		// Each new view starts without an attachment.
		picName = null;
		picPah = null;
		sugesstion_pic = (TextView) view.findViewById(R.id.sugesstion_pic);
		sugesstion_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a screenshot attached, a tap offers re-pick (0), delete (1) or cancel,
				// which falls to default and does nothing.
				if (picName != null) {
					new AlertDialog.Builder(getActivity()).setItems(new String[] { "重新上传", "删除照片", "取消" }, new DialogInterface
							.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									getPicFromLib(CALL_PIC);
									break;
								case 1:
									// The local copy is deleted before the fields that point to it
									// are cleared.
									TCUtil.deleteFile(picPah);
									picName = null;
									picPah = null;
									refreshPic();
									break;

								default:
									break;
							}

						}
					}).show();
				} else {
					getPicFromLib(CALL_PIC);
				}

			}
		});
		sugesstion_proposal = (EditText) view.findViewById(R.id.sugesstion_proposal);
		sugesstion_advice = (EditText) view.findViewById(R.id.sugesstion_advice);
		sugesstion_contact = (EditText) view.findViewById(R.id.sugesstion_contact);
		view.findViewById(R.id.sugesstion_scroll).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hideSoftKeyBroad(sugesstion_advice);
				// Returning false leaves the touch to the scroll view, so scrolling still works
				// while the keyboard is hidden.
				return false;
			}
		});
		return view;
	}

	private void refreshPic() {
		if (picName == null) {
			sugesstion_pic.setText(R.string.cm_upload_screenshot);
		} else {
			sugesstion_pic.setText(picName);
		}
	}

	/**
	 * Only clears fields and views; the attached file is left for the upload callback to delete.
	 */
	private void reset() {
		picName = null;
		picPah = null;
		refreshPic();
		sugesstion_proposal.setText(null);
		sugesstion_advice.setText(null);
		sugesstion_contact.setText(null);
		hideSoftKeyBroad(sugesstion_advice);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CALL_PIC && resultCode == Activity.RESULT_OK) {
			// Each pick gets a new timestamped file under CMData.CM_ROOT, so a new picture does
			// not overwrite the copy currently attached.
			String tempPath = CMData.CM_ROOT + System.currentTimeMillis() + ".png";
			String tempSrc = cmMainActivity.tcActivityAbstractClass.getPicFromIntent(data, tempPath);
			// A null result leaves the previous attachment untouched.
			if (tempSrc != null) {
				// The old copy is removed only once a new one exists, so replacing a picture does
				// not leave stale files.
				TCUtil.deleteFile(picPah);
				// The label uses the source file's name, while uploads use the local copy at
				// tempPath.
				picName = new File(tempSrc).getName();
				picPah = tempPath;
				TCUtil.compressPic2NetSize(picPah);
				refreshPic();
			}
		}
	}

	@Override
	public int getLeftBtnWidth() {
		// The button is measured first so that getMeasuredWidth returns a value from a fresh
		// measure pass.
		TCUtil.measureView(tc_action_bar_left_btn);
		return tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView(tc_action_bar_right_btn);
		return tc_action_bar_right_btn.getMeasuredWidth();
	}

}
