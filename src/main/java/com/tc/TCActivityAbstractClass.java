/*
 * Supplies shared action-bar, dialog, sharing, picture, draft-database and window helpers for a
 * screen, driving either a plain Activity or a FragmentActivity. Every helper uses the plain
 * Activity when one was passed and falls back to the FragmentActivity otherwise. onSetContentView
 * must run once the layout is set: it caches the action-bar views in public fields, which the
 * setters and makeMidviewMid then read, and it ends by calling the subclass hook onInitActionBar.
 * Each draft method opens the database by path, runs the given create statement so the table
 * exists, does its one operation and closes the database again.
 */
package com.tc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * @ClassName: TCActivityAbstractClass
 * @Description: TCActivity模版抽象类
 */
public abstract class TCActivityAbstractClass {
    /**
     * Marker value passed as a background resource id to mean no background; the setters compare
     * against it before touching any resource.
     */
    public static final int TC_NO_RES_ID = -7;

    /**
     * Intent extra key read by onSetContentView; a non-empty string under this key becomes the
     * action-bar title.
     */
    public static final String KEY_TC_TITLE = "KEY_TC_TITLE";

    /**
     * Only one of these two needs to be non-null; where both are set, activity takes precedence in
     * every call below.
     */
    private Activity activity;
    private FragmentActivity fragmentActivity;

    public TCActivityAbstractClass(Activity activity, FragmentActivity fragmentActivity) {
        this.activity = activity;
        this.fragmentActivity = fragmentActivity;
    }

    /**
     * Public and not assigned anywhere in this class, so it stays null unless outside code sets
     * it.
     */
    public TCApplicationAbstractClass tcApplicationAbstractClass;

    private ProgressDialog progressDialog;

    /**
     * Creates the dialog lazily on first call and reuses it afterwards, but it resets it to
     * non-cancelable with an empty message on every call, so text left over from an earlier use is
     * cleared.
     */
    public ProgressDialog getProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(activity == null ? fragmentActivity : activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("");
        return progressDialog;
    }

    /**
     * Must be called after the layout has been set, because each lookup below returns null for an
     * id the layout lacks; the setters check for those nulls before using the views.
     */
    public void onSetContentView() {

        tc_action_bar_statusbar_placeholder = (activity == null ? fragmentActivity : activity).findViewById(R.id.tc_action_bar_statusbar_placeholder);

        tc_action_bar_left_btn = (ImageView) (activity == null ? fragmentActivity : activity).findViewById(R.id.tc_action_bar_left_btn);
        tc_action_bar_right_btn = (ImageView) (activity == null ? fragmentActivity : activity).findViewById(R.id.tc_action_bar_right_btn);
        tc_action_bar_middle_container = (FrameLayout) (activity == null ? fragmentActivity : activity).findViewById(R.id.tc_action_bar_middle_container);
        tc_action_bar_title = (TextView) (activity == null ? fragmentActivity : activity).findViewById(R.id.tc_action_bar_title);
        tc_action_bar_left_msg_tip = (activity == null ? fragmentActivity : activity).findViewById(R.id.tc_action_bar_left_msg_tip);
        tc_action_bar_right_msg_tip = (activity == null ? fragmentActivity : activity).findViewById(R.id.tc_action_bar_right_msg_tip);
        tc_action_bar_right_progressbar = (ProgressBar) (activity == null ? fragmentActivity : activity).findViewById(R.id.tc_action_bar_right_progressbar);

        // The intent extra overrides any title in the layout, but only when it is non-empty;
        // onInitActionBar runs afterwards, so the subclass can still replace it.
        String title = (activity == null ? fragmentActivity : activity).getIntent().getStringExtra(KEY_TC_TITLE);
        if (!TCUtil.isStringEmpty(title))
            setTitle(title);

        onInitActionBar();
    }

    /**
     * Sized to the status bar height and shown by enableImmersiveMode, hidden again by
     * disableImmersiveMode.
     */
    public View tc_action_bar_statusbar_placeholder;
    /**
     * 对应左侧图片按钮
     */
    public ImageView tc_action_bar_left_btn;
    /**
     * 对应右侧图片按钮
     */
    public ImageView tc_action_bar_right_btn;
    /**
     * 对应中间容器（容器默认在左侧图片按钮与右侧图片按钮之间）
     */
    public FrameLayout tc_action_bar_middle_container;
    /**
     * 对应标题
     */
    public TextView tc_action_bar_title;
    /**
     * 对应左侧图片按钮消息提醒的小红点（注意，消息为未读消息而不是消息个数）
     */
    public View tc_action_bar_left_msg_tip;
    /**
     * 对应右侧图片按钮消息提醒的小红点（注意，消息为未读消息而不是消息个数）
     */
    public View tc_action_bar_right_msg_tip;

    /**
     * 对应右侧图片按钮处的旋转菊花
     */
    public ProgressBar tc_action_bar_right_progressbar;

    /**
     * 设置标题
     *
     * @param title 设置的标题
     */
    public void setTitle(String title) {
        // The title view may be absent from the layout, in which case the call does nothing.
        if (tc_action_bar_title != null)
            tc_action_bar_title.setText(title);
    }

    /**
     * Called at the end of onSetContentView, once all action-bar fields hold their views (or
     * null).
     */
    protected abstract void onInitActionBar();

    /**
     * 设置图片按钮的背景
     *
     * @param tcActionBarBtn 图片按钮
     * @param bgResId        背景资源Id，TCActivityAbstractClass.TC_NO_RES_ID可设置无背景
     */
    public void setActionBarBtnBackground(ImageView tcActionBarBtn, int bgResId) {
        // TC_NO_RES_ID clears the background; any other value is loaded as a resource id.
        if (TC_NO_RES_ID == bgResId) {
            tcActionBarBtn.setBackgroundDrawable(null);
        } else {
            tcActionBarBtn.setBackgroundResource(bgResId);
        }
        // Padding is 8dp on every side whatever the background, for example 16px at density 2.0.
        int padding = dp2px(8);
        tcActionBarBtn.setPadding(padding, padding, padding, padding);
    }

    /**
     * Pads both sides of the middle container by the wider of the two visible buttons, so its
     * content stays centered on the bar. For example, a visible left button 96px wide and a hidden
     * right button give padding 96 on both sides. A button missing from the layout counts as
     * hidden, and without the container nothing is padded.
     */
    void makeMidviewMid() {
        int leftPadding = 0, rightPadding = 0;
        if (tc_action_bar_left_btn != null && tc_action_bar_left_btn.getVisibility() == View.VISIBLE) {
            TCUtil.measureView(tc_action_bar_left_btn);
            leftPadding = tc_action_bar_left_btn.getMeasuredWidth();
        }
        if (tc_action_bar_right_btn != null && tc_action_bar_right_btn.getVisibility() == View.VISIBLE) {
            TCUtil.measureView(tc_action_bar_right_btn);
            rightPadding = tc_action_bar_right_btn.getMeasuredWidth();
        }
        // Both sides take the larger width; the right side already holds that maximum after the
        // first assignment, so the second assignment leaves it unchanged.
        leftPadding = (leftPadding < rightPadding ? rightPadding : leftPadding);
        rightPadding = (rightPadding < leftPadding ? leftPadding : rightPadding);
        if (tc_action_bar_middle_container != null)
            tc_action_bar_middle_container.setPadding(leftPadding, 0, rightPadding, 0);
    }

    /**
     * 设置左侧图片按钮（图片、背景、监听器、显示），自动判断是否需要根据背景调整中间容器的位置，使中间容器居中
     *
     * @param leftImgResId         图片资源Id
     * @param leftImgBgId          背景资源Id，TCActivityAbstractClass.TC_NO_RES_ID可设置无背景
     * @param leftOnClickListener  点击事件监听器
     */
    public void setLeftAction(int leftImgResId, int leftImgBgId, OnClickListener leftOnClickListener) {
        // Returns without changes when the layout has no left button.
        if (tc_action_bar_left_btn == null)
            return;
        tc_action_bar_left_btn.setImageResource(leftImgResId);

        tc_action_bar_left_btn.setOnClickListener(leftOnClickListener);

        // With TC_NO_RES_ID the background is not touched at all, so any background the button
        // already has stays in place.
        if (leftImgBgId != TCActivityAbstractClass.TC_NO_RES_ID) {
            setActionBarBtnBackground(tc_action_bar_left_btn, leftImgBgId);
        }

        tc_action_bar_left_btn.setVisibility(View.VISIBLE);

        // Re-centers the middle container now that this button is visible and has a width.
        makeMidviewMid();
    }

    /**
     * 设置右侧图片按钮（图片、背景、监听器、显示）<br />
     * 自动判断是否需要根据背景调整中间容器的位置，使中间容器居中
     *
     * @param rightImgResId       图片资源Id
     * @param rightBgResId        背景资源Id，TCActivityAbstractClass.TC_NO_RES_ID可设置无背景
     * @param rightOnClickListener 点击事件监听器
     */
    public void setRightAction(int rightImgResId, int rightBgResId, OnClickListener rightOnClickListener) {
        // Returns without changes when the layout has no right button.
        if (tc_action_bar_right_btn == null)
            return;
        tc_action_bar_right_btn.setImageResource(rightImgResId);

        tc_action_bar_right_btn.setOnClickListener(rightOnClickListener);

        if (rightBgResId != TCActivityAbstractClass.TC_NO_RES_ID) {
            setActionBarBtnBackground(tc_action_bar_right_btn, rightBgResId);
        }

        tc_action_bar_right_btn.setVisibility(View.VISIBLE);
        // Runs after the button is made visible, because makeMidviewMid only measures visible
        // buttons.
        makeMidviewMid();
    }

    /**
     * 左侧Action仅仅实现“点击返回”操作（图片为R.drawable.tc_action_bar_back）
     */
    public void setLeftJustBack() {
        // Passes TC_NO_RES_ID, so the button keeps whatever background the layout gave it; a tap
        // goes to the host's onBackPressed.
        setLeftAction(R.drawable.tc_action_bar_back, TCActivityAbstractClass.TC_NO_RES_ID, new OnClickListener() {
            @Override
            public void onClick(View v) {
                (activity == null ? fragmentActivity : activity).onBackPressed();
            }
        });
    }

    /**
     * 设置中间容器，使中间标题居中
     *
     * @param midView 中间显示的view
     */
    public void setMidAction(View midView) {
        // Any earlier middle view is removed first, so the container holds only the new one.
        if (tc_action_bar_middle_container == null)
            return;
        tc_action_bar_middle_container.removeAllViews();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        tc_action_bar_middle_container.addView(midView, layoutParams);
        // The container's padding is recomputed so the new view is centered between the buttons.
        makeMidviewMid();
    }

    /**
     * 设置可滚动布局背景
     *
     * @param resId
     */
    public void setSimpleListviewlayoutBackgroundResource(int resId) {
        (activity == null ? fragmentActivity : activity).findViewById(R.id.tc_simple_listview_layout).setBackgroundResource(resId);
    }

    /**
     * 设置可滚动布局背景
     *
     * @param color
     */
    public void setSimpleListviewlayoutBackgroundColor(int color) {
        (activity == null ? fragmentActivity : activity).findViewById(R.id.tc_simple_listview_layout).setBackgroundColor(color);
    }

    /**
     * 自定义dialog
     *
     * @param view
     * @param isMatchWidth          dialog宽度是否和系统宽度对齐
     * @param isMatchHeight         dialog高度是否和系统高度对齐
     * @param cancelable            dialog是否可由点击返回收起
     * @param backgroundDimEnabled
     * @return
     */
    public Dialog getTCDialog(View view, boolean isMatchWidth, boolean isMatchHeight, boolean cancelable,
                              boolean backgroundDimEnabled) {
        // The dim flag only picks between two dialog styles; all other settings come from the
        // arguments.
        Dialog fullScrennDialog = new Dialog(activity == null ? fragmentActivity : activity,
                backgroundDimEnabled ? R.style.tc_bg_dim_enable_dialog : R.style.tc_bg_dim_disable_dialog);

        fullScrennDialog.setCancelable(cancelable);

        fullScrennDialog.setContentView(view);

        // The window attributes are changed in place and not set again; width and height keep
        // their defaults unless the matching flag is true.
        LayoutParams layoutParams = fullScrennDialog.getWindow().getAttributes();
        if (isMatchWidth) {
            layoutParams.width = TCApplicationAbstractClass.screenWidth;
        }
        if (isMatchHeight) {
            // Full height leaves room for the status bar; for example a screenHeight of 1920 and a
            // status bar of 75px give 1845. If getStatusBarHeight fails it returns 0 and the full
            // screen height is used.
            layoutParams.height = TCApplicationAbstractClass.screenHeight - getStatusBarHeight();
        }

        return fullScrennDialog;
    }

    /**
     * 获取iOS风格dialog
     *
     * @param title
     * @param strings
     * @param onClickListener
     * @return
     */
    public Dialog getIOSDialog(String title, String[] strings, OnClickListener onClickListener) {

        // Builds a bottom sheet: an optional title, then one button per string, where the last
        // string is styled as the cancel button.
        LinearLayout linearLayout = new LinearLayout(activity == null ? fragmentActivity : activity);
        linearLayout.setBackgroundResource(R.drawable.tc_ios_dialog_bg);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The title row is skipped for a null or empty title.
        if (!TextUtils.isEmpty(title)) {
            TextView textView = new TextView(activity == null ? fragmentActivity : activity);
            textView.setGravity(Gravity.CENTER);
            textView.setText(title);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(18);
            // Width is screenWidth minus 30, matching the 15px left and right margins set on each
            // button.
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                    TCApplicationAbstractClass.screenWidth - 30, LinearLayout.LayoutParams.WRAP_CONTENT);

            linearLayout.addView(textView, textViewLayoutParams);
        }

        // The listener tells the buttons apart by their Integer tag, which is their index in
        // strings; with a single string, that one button gets the cancel style.
        for (int i = 0; i < strings.length; i++) {
            TextView textView = new TextView(activity == null ? fragmentActivity : activity);
            textView.setGravity(Gravity.CENTER);
            textView.setText(strings[i]);
            textView.setTextSize(18);
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                    TCApplicationAbstractClass.screenWidth - 30, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Every entry but the last gets the normal style; the last also gets a 12px bottom
            // margin to end the sheet.
            if (i < strings.length - 1) {
                textView.setTextColor(Color.BLACK);
                textView.setBackgroundResource(R.drawable.tc_ios_normal_btn);
                textViewLayoutParams.setMargins(15, 12, 15, 0);
            } else {
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundResource(R.drawable.tc_ios_cancel_btn);
                textViewLayoutParams.setMargins(15, 12, 15, 12);
            }

            textView.setTag(i);
            textView.setOnClickListener(onClickListener);
            linearLayout.addView(textView, textViewLayoutParams);
        }

        // Matches the screen width, keeps natural height, can be cancelled with back and dims the
        // background.
        Dialog dialog = getTCDialog(linearLayout, true, false, true, true);
        // Changing gravity in place after getTCDialog anchors the sheet to the bottom edge.
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;

        return dialog;
    }

    /**
     * 全屏展示大图
     *
     * @param bitmap
     * @return
     */
    public Dialog getFullScreenPicDialog(Bitmap bitmap) {
        // FIT_CENTER keeps the bitmap's aspect ratio while filling as much of the screen as it
        // can.
        ImageView imageView = new ImageView(activity == null ? fragmentActivity : activity);
        imageView.setScaleType(ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);

        LinearLayout linearLayout = new LinearLayout(activity == null ? fragmentActivity : activity);

        // Full width and height, minus the status bar, so the picture fills the visible area.
        final Dialog dialog = getTCDialog(linearLayout, true, true, true, true);
        dialog.setCanceledOnTouchOutside(true);

        // A tap anywhere on the picture area dismisses the dialog, in addition to a tap outside
        // it.
        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        linearLayout.setGravity(Gravity.CENTER);

        linearLayout.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        return dialog;
    }

    /**
     * 获取社会化分享dialog
     *
     * @param disableTencentWeibo    禁用腾讯微博
     * @param disableWeixin          禁用微信
     * @param disableWeixinTimeline  禁用微信朋友圈
     * @param recommendListener      监听器
     * @return
     */
    public Dialog getRecommendDialog(boolean disableTencentWeibo, boolean disableWeixin, boolean disableWeixinTimeline,
                                     final TCUtil.TCRecommendListener recommendListener) {
        // The layout is inflated without a parent; the getTCDialog call below then sizes it to the
        // screen width.
        View view = (activity == null ? fragmentActivity : activity).getLayoutInflater().inflate(R.layout.tc_recommend_dialog, null);

        final Dialog dialog = getTCDialog(view, true, false, true, true);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;

        // Dims the touched icon while pressed and restores it on release; it returns false so the
        // click listener still fires.
        OnTouchListener srcOnTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setAlpha(150);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setAlpha(255);
                }
                return false;
            }
        };

        // Does the same for the cancel button, but on its background drawable rather than its
        // image.
        OnTouchListener bgOnTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.getBackground().setAlpha(150);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getBackground().setAlpha(255);
                }
                return false;
            }
        };

        // One listener serves every share target; each view's tag is read as a String holding a
        // number from 0 to 5, which picks the callback.
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag must be a String that parses as an integer, since a cast or parse
                // failure would throw; any number outside 0 to 5 only closes the dialog.
                int type = Integer.parseInt((String) v.getTag());
                switch (type) {
                    case 0:
                        if (recommendListener != null)
                            recommendListener.onMail();
                        break;
                    case 1:
                        if (recommendListener != null)
                            recommendListener.onSMS();
                        break;
                    case 2:
                        if (recommendListener != null)
                            recommendListener.onSinaWeibo();
                        break;
                    case 3:
                        if (recommendListener != null)
                            recommendListener.onTencentWeibo();
                        break;
                    case 4:
                        if (recommendListener != null)
                            recommendListener.onWeixin();
                        break;
                    case 5:
                        if (recommendListener != null)
                            recommendListener.onWeixinTimeline();
                        break;
                }

                // The dialog closes after every share tap, even when recommendListener is null.
                dialog.dismiss();
            }
        };

        view.findViewById(R.id.tc_recommend_dialog_mail).setOnTouchListener(srcOnTouchListener);
        view.findViewById(R.id.tc_recommend_dialog_mail).setOnClickListener(onClickListener);

        view.findViewById(R.id.tc_recommend_dialog_message).setOnTouchListener(srcOnTouchListener);
        view.findViewById(R.id.tc_recommend_dialog_message).setOnClickListener(onClickListener);

        view.findViewById(R.id.tc_recommend_dialog_sina).setOnTouchListener(srcOnTouchListener);
        view.findViewById(R.id.tc_recommend_dialog_sina).setOnClickListener(onClickListener);

        // A disabled target hides its whole cell and gets no listeners; the other branch wires up
        // the icon.
        if (disableTencentWeibo) {
            view.findViewById(R.id.tc_recommend_dialog_tencent_cell).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tc_recommend_dialog_tencent).setOnTouchListener(srcOnTouchListener);
            view.findViewById(R.id.tc_recommend_dialog_tencent).setOnClickListener(onClickListener);
        }
        if (disableWeixin) {
            view.findViewById(R.id.tc_recommend_dialog_weixin_cell).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tc_recommend_dialog_weixin).setOnTouchListener(srcOnTouchListener);
            view.findViewById(R.id.tc_recommend_dialog_weixin).setOnClickListener(onClickListener);
        }
        if (disableWeixinTimeline) {
            view.findViewById(R.id.tc_recommend_dialog_weixin_timeline_cell).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tc_recommend_dialog_weixin_timeline).setOnTouchListener(srcOnTouchListener);
            view.findViewById(R.id.tc_recommend_dialog_weixin_timeline).setOnClickListener(onClickListener);
        }

        // Cancel only closes the dialog and never reaches recommendListener.
        view.findViewById(R.id.tc_recommend_dialog_cancel).setOnTouchListener(bgOnTouchListener);
        view.findViewById(R.id.tc_recommend_dialog_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard as an implicit request, which the system may choose to
     * ignore.
     */
    public void showSoftKeyBroad(EditText edittext) {
        InputMethodManager imm = (InputMethodManager) (activity == null ? fragmentActivity : activity).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyBroad(EditText edittext) {
        InputMethodManager imm = (InputMethodManager) (activity == null ? fragmentActivity : activity).getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the edit text's window token, so the view must be attached to
        // a window.
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example 8dp at density 1.5
     * gives 12.5, which truncates to 12.
     */
    public int dp2px(float dp) {
        final float scale = (activity == null ? fragmentActivity : activity).getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Does no rounding, so the result can have a fractional part, for example 25px at density 2.0
     * gives 12.5.
     */
    public float px2dp(int px) {
        final float scale = (activity == null ? fragmentActivity : activity).getResources().getDisplayMetrics().density;
        return px / scale;
    }

    /**
     * Subject and text are always attached; the file is attached only when a non-empty path names
     * an existing file.
     */
    public void sendBySystemShare(String subject, String content, String filePath, boolean isFilePic) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, content);

        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                // The MIME type is only set here, so without an attached file the intent has no
                // type.
                intent.setType(isFilePic ? "image/*" : "application/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        }

        (activity == null ? fragmentActivity : activity).startActivity(Intent.createChooser(intent, null));
    }

    /**
     * 通过邮箱发送邮件
     *
     * @param subject
     * @param content
     * @param filePath
     * @param isFilePic
     * @param to
     */
    public void sendEmail(String subject, String content, String filePath, boolean isFilePic, String to) {
        Intent intent = new Intent();
        // An empty or null recipient gives a bare mailto: URI.
        Uri data = Uri.parse("mailto:" + (TextUtils.isEmpty(to) ? "" : to));
        intent.setData(data);

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, content);

        // Without a file the mail goes out through SENDTO with the mailto: data; with a file it
        // becomes a SEND, and the recipient also goes in EXTRA_EMAIL.
        if (TextUtils.isEmpty(filePath)) {
            intent.setAction(android.content.Intent.ACTION_SENDTO);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            if (!TextUtils.isEmpty(to))
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});

            File file = new File(filePath);
            if (file.exists()) {
                intent.setType(isFilePic ? "image/*" : "application/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        }

        (activity == null ? fragmentActivity : activity).startActivity(intent);
    }

    /**
     * 发送短信
     *
     * @param content
     * @param to
     */
    public void sendSMS(String content, String to) {
        // An empty or null recipient gives a bare smsto: URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        Uri data = Uri.parse("smsto:" + (TextUtils.isEmpty(to) ? "" : to));
        intent.setData(data);
        intent.putExtra(Intent.EXTRA_TEXT, content);

        (activity == null ? fragmentActivity : activity).startActivity(intent);
    }

    /**
     * 获取状态栏高度
     *
     * @return
     */
    public int getStatusBarHeight() {
        // Reads the platform's internal status_bar_height dimension through reflection and turns
        // that id into pixels.
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int statusBarHeightId = 0, statusBarHeight = 0;
        // Any failure along the way is printed and caught, so the method returns 0 instead of
        // throwing.
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            statusBarHeightId = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = (activity == null ? fragmentActivity : activity).getResources().getDimensionPixelSize(statusBarHeightId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * 使用相机拍照
     *
     * @param pic
     * @param requestCode
     */
    public void getPicFromCamera(String pic, int requestCode) {
        // Creates the parent folder first, then asks the camera app to write the photo to the
        // given path; the result arrives under requestCode.
        File file = new File(pic);
        TCUtil.mkDir(file.getParent());
        (activity == null ? fragmentActivity : activity).startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(pic))), requestCode);
    }

    /**
     * 使用图库获取图片
     *
     * @param requestCode
     */
    public void getPicFromLib(int requestCode) {
        (activity == null ? fragmentActivity : activity).startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*"), requestCode);
    }

    /**
     * 从返回的Intent中取出所选图片的路径，并复制到pic
     *
     * @param data
     * @param pic
     * @return 所选图片的原路径
     */
    public String getPicFromIntent(Intent data, String pic) {
        // Returns null when data or its URI is null, and then nothing is copied.
        String srcPic = null;
        if (data != null) {
            File file = new File(pic);
            TCUtil.mkDir(file.getParent());

            Uri uri = data.getData();

            if (uri != null) {
                // Asks the content resolver for the file-system path column of the chosen image.
                Cursor cursor = (activity == null ? fragmentActivity : activity).getContentResolver().query(uri,
                        new String[]{MediaStore.Images.ImageColumns.DATA},
                        null, null, null);
                if (cursor != null) {
                    try {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                        // Reads the path from the first row only.
                        cursor.moveToFirst();
                        srcPic = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                } else {
                    // When the query returns no cursor, the URI's own path is used as the source.
                    srcPic = uri.getPath();
                }
                // The chosen image is copied to pic, and its source path is what gets returned.
                TCUtil.cpFile(srcPic, pic);
            }
        }
        return srcPic;
    }

    /**
     * 保存图片到DCIM
     *
     * @param picPath 图片路径
     * @param newName 新名称（若为""则自动获取当前时间作为名称）
     */
    public void savePic2DCIM(String picPath, String newName) {
        // Saves under DCIM/Camera below the path from TCUtil.getSDPath; an empty name becomes the
        // current time in milliseconds plus ".jpg".
        String newPath = TCUtil.getSDPath() + "DCIM/Camera/" + (TextUtils.isEmpty(newName) ? System.currentTimeMillis() + ".jpg" : newName);
        TCUtil.cpFile(picPath, newPath);

        // The media scanner broadcast makes the copied file show up in gallery apps.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(newPath)));
        (activity == null ? fragmentActivity : activity).sendBroadcast(scanIntent);
    }

    /**
     * 保存草稿
     *
     * @param dbPath
     * @param dbCreateIfNotExists
     * @param tableName
     * @param tcDraftData
     */
    public void saveDraft2DB(String dbPath, String dbCreateIfNotExists, String tableName, TCDraftData tcDraftData) {
        // Each call opens and closes the database itself, so the callers hold no connection
        // between calls.
        SQLiteDatabase sqLiteDatabase = (activity == null ? fragmentActivity : activity).openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
        sqLiteDatabase.execSQL(dbCreateIfNotExists);

        ContentValues contentValues = new ContentValues();

        // getFields returns the public fields; the equality test keeps only fields whose sole
        // modifier is public, so static or final fields are skipped.
        Field[] fields = tcDraftData.getClass().getFields();
        for (Field field : fields) {
            if (field.getModifiers() == Modifier.PUBLIC) {
                try {
                    // The id field is left out so the database assigns it on insert. Every other
                    // value is stored as a string, and a null field becomes the text "null".
                    if (!"id".equals(field.getName()))
                        contentValues.put(field.getName(), String.valueOf(field.get(tcDraftData)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        sqLiteDatabase.insert(tableName, null, contentValues);

        sqLiteDatabase.close();
    }

    /**
     * 根据id删除草稿
     *
     * @param dbPath
     * @param dbCreateIfNotExists
     * @param tableName
     * @param id
     */
    public void deleteDraftById(String dbPath, String dbCreateIfNotExists, String tableName, int id) {
        SQLiteDatabase sqLiteDatabase = (activity == null ? fragmentActivity : activity).openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
        sqLiteDatabase.execSQL(dbCreateIfNotExists);

        //查出该条记录,进行删除相应的图片,否则会有垃圾文件
        Cursor cursor = sqLiteDatabase.rawQuery((activity == null ? fragmentActivity : activity).getString(R.string.tc_db_select_item_by_id, tableName, id), null);
        cursor.moveToFirst();
        // The loop body runs at most once because of the break, so it handles only the first
        // matching row, and only when the result has a picPath column.
        while (!cursor.isAfterLast()) {
            int picColumnIndex = cursor.getColumnIndex("picPath");
            if (picColumnIndex != -1) {
                String picPath = cursor.getString(picColumnIndex);
                TCUtil.deleteFile(picPath);
            }
            break;
        }
        cursor.close();

        // The delete runs even when no row matched, in which case it changes nothing.
        sqLiteDatabase.execSQL((activity == null ? fragmentActivity : activity).getString(R.string.tc_db_delete_item_by_id, tableName, id));

        sqLiteDatabase.close();
    }

    /**
     * 根据id更新草稿
     *
     * @param dbPath
     * @param dbCreateIfNotExists
     * @param tableName
     * @param id
     * @param contentValues
     */
    public void updateDraftById(String dbPath, String dbCreateIfNotExists, String tableName, int id, ContentValues contentValues) {
        SQLiteDatabase sqLiteDatabase = (activity == null ? fragmentActivity : activity).openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
        sqLiteDatabase.execSQL(dbCreateIfNotExists);

        // The id is passed as a bound argument instead of being built into the SQL text.
        sqLiteDatabase.update(tableName, contentValues, "id=?", new String[]{String.valueOf(id)});

        sqLiteDatabase.close();
    }

    /**
     * 根据id获取草稿
     *
     * @param dbPath
     * @param dbCreateIfNotExists
     * @param tableName
     * @param id
     * @return
     */
    public TCDraftData getDraftById(String dbPath, String dbCreateIfNotExists, String tableName, int id) {
        SQLiteDatabase sqLiteDatabase = (activity == null ? fragmentActivity : activity).openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
        sqLiteDatabase.execSQL(dbCreateIfNotExists);

        Cursor cursor = sqLiteDatabase.rawQuery((activity == null ? fragmentActivity : activity).getString(R.string.tc_db_select_item_by_id, tableName, id), null);

        cursor.moveToFirst();
        // Stays null when no row has the id, so callers must check for null.
        TCDraftData tcDraftData = null;
        while (!cursor.isAfterLast()) {
            tcDraftData = readDraftCursor(cursor);
            break;
        }

        cursor.close();

        sqLiteDatabase.close();

        return tcDraftData;
    }

    /**
     * 获取所有草稿
     *
     * @param dbPath
     * @param dbCreateIfNotExists
     * @param tableName
     * @return
     */
    public ArrayList<TCDraftData> getAllDrafts(String dbPath, String dbCreateIfNotExists, String tableName) {
        SQLiteDatabase sqLiteDatabase = (activity == null ? fragmentActivity : activity).openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
        sqLiteDatabase.execSQL(dbCreateIfNotExists);

        Cursor cursor = sqLiteDatabase.rawQuery((activity == null ? fragmentActivity : activity).getString(R.string.tc_db_select_all, tableName), null);

        ArrayList<TCDraftData> tcDraftDatas = new ArrayList<TCDraftData>();

        // moveToNext starts before the first row, so every row is read; an empty table gives an
        // empty list, not null.
        while (cursor.moveToNext()) {
            tcDraftDatas.add(readDraftCursor(cursor));
        }

        cursor.close();

        sqLiteDatabase.close();

        return tcDraftDatas;
    }

    /**
     * 对应TCDraftData对象的顺序
     * <p>
     * #cursor读取内容
     *
     * @param cursor
     * @return
     */
    public TCDraftData readDraftCursor(Cursor cursor) {
        // Reads columns by position 0 to 9, so the table's column order must match the order of
        // the TCDraftData constructor arguments.
        return new TCDraftData(cursor.getInt(0), cursor.getInt(1), cursor.getFloat(2), cursor.getFloat(3),
                cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getInt(9));
    }

    /**
     * 获取AlertDialog.Builder
     *
     * @param isTitleCenter   标题居中显示
     * @param title           标题内容
     * @param isContentCenter 信息居中显示
     * @param content         信息内容
     * @return
     */
    public AlertDialog.Builder getAlertDialogBuilder(boolean isTitleCenter, Spanned title, boolean isContentCenter, Spanned content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity == null ? fragmentActivity : activity);

        // The same 16dp padding is used for the centered title and the centered content.
        int padding = dp2px(16);

        // A null title or null content leaves that part of the dialog unset.
        if (title != null) {
            // Centering needs a custom view, since the builder's plain title and message cannot be
            // centered; the plain setters are used otherwise.
            if (isTitleCenter) {
                TextView titleView = new TextView(activity == null ? fragmentActivity : activity);
                titleView.setText(title);
                float textSize = 20;
                titleView.setTextSize(textSize);
                titleView.setPadding(padding, padding, padding, padding);
                titleView.setTextColor((activity == null ? fragmentActivity : activity).getResources().getColor(R.color.tc_dialog_android_blue));
                titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                builder.setCustomTitle(titleView);
            } else {
                builder.setTitle(title);
            }
        }

        if (content != null) {
            if (isContentCenter) {
                TextView contentView = new TextView(activity == null ? fragmentActivity : activity);
                contentView.setText(content);
                float textSize = 20;
                contentView.setTextSize(textSize);
                contentView.setPadding(padding, padding, padding, padding);
                contentView.setTextColor(Color.BLACK);
                contentView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                builder.setView(contentView);
            } else {
                builder.setMessage(content);
            }

        }

        return builder;
    }

    /**
     * 打电话
     *
     * @param directly 是否直接拨出电话
     * @param number   号码
     */
    public void call(boolean directly, String number) {

        // An empty or null number shows a toast and starts nothing.
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(activity == null ? fragmentActivity : activity, "歹势，号码为空！", Toast.LENGTH_SHORT).show();
            return;
        }

        // ACTION_CALL dials at once, while ACTION_DIAL only opens the dialer with the number
        // filled in; any failure to start the activity is caught and shown as a toast.
        try {
            (activity == null ? fragmentActivity : activity).startActivity(new Intent(
                    directly ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri
                    .parse("tel:" + number)));
        } catch (Exception e) {
            Toast.makeText(activity == null ? fragmentActivity : activity, "抱歉，您的设备不支持电话功能", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Kitkat or higher?
     * {@link Build.VERSION_CODES#KITKAT Build.VERSION_CODES.KITKAT}
     *
     * @return
     */
    public static boolean isKitkatOrHigher() {
        // KITKAT is API level 19, the level that added the translucent status and navigation
        // window flags used below.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * 沉浸模式
     */
    public void enableImmersiveMode(boolean navigationTranslucentEnable) {
        // Does nothing below KitKat.
        if (isKitkatOrHigher()) {
            Window window = (activity == null ? fragmentActivity : activity).getWindow();
            // A translucent status bar lets the layout draw beneath it, so the placeholder is
            // grown to the status bar height to keep the action bar below it.
            window.addFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (navigationTranslucentEnable)
                window.addFlags(LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            if (tc_action_bar_statusbar_placeholder != null) {
                tc_action_bar_statusbar_placeholder.getLayoutParams().height = getStatusBarHeight();
                tc_action_bar_statusbar_placeholder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 关闭沉浸模式
     */
    public void disableImmersiveMode() {
        // Does nothing below KitKat; both flags are cleared whatever enableImmersiveMode set.
        if (isKitkatOrHigher()) {
            Window window = (activity == null ? fragmentActivity : activity).getWindow();
            window.clearFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            if (tc_action_bar_statusbar_placeholder != null) {
                // Hiding the placeholder with GONE gives its space back to the layout, since the
                // status bar no longer covers the content.
                tc_action_bar_statusbar_placeholder.setVisibility(View.GONE);
            }
        }
    }

}
