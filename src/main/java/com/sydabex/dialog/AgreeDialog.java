/*
 * Shows a privacy and user-agreement dialog until the user accepts it, and remembers acceptance
 * under the "agree" preference key. The static show method returns true at once if the stored
 * value is "true". Otherwise it opens the dialog and returns false, so the caller should continue
 * only on true. Accepting stores "true", calls MainActivity.loadAfterAgree when the host is a
 * MainActivity, and dismisses the dialog. Declining ends the process. Two bracketed titles in the
 * text are made clickable, and each opens WebViewActivity with an "action" extra.
 */
package com.sydabex.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elmeto.app.safe.MainActivity;
import com.elmeto.app.safe.R;
import com.elmeto.app.safe.wv.WebViewActivity;
import com.sydabex.util.SharedPreferenceUtil;

public class AgreeDialog {
    Activity activity;
    public static final String AgreeKey="agree";
    /**
     * This is set in showDialog and read by the agree button's listener, which can only fire after
     * it is assigned.
     */
    Dialog dialog;
    public AgreeDialog(Activity activity) {
        this.activity = activity;
    }


    public static boolean show(Activity activity){
        if(isAgree(activity))
            return  true;
        //显示协议
        new AgreeDialog(activity).showDialog();
            return false;
    }

    public static boolean isAgree(Activity activity){
        // A missing key reads as an empty string, so anyone who has never agreed counts as not
        // agreed.
        String agree_value= SharedPreferenceUtil.get(activity,AgreeKey);
        return "true".equals(agree_value);
    }
    /**
     * 用户隐私
     */
    public void showDialog() {
        // The dialog text comes from R.string.agree, and the clickable links below only work if
        // that text contains the exact bracketed titles.
        String title = activity.getString(R.string.agree);
        View contentView= LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_show,null);
        TextView tv_dialog_protocol = contentView.findViewById(R.id.tv_content);
        //设置可点击文本
        SpannableStringBuilder builder = new SpannableStringBuilder(title);

        addClick(builder,title, "《用户协议》", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(activity, WebViewActivity.class);
                // WebViewActivity chooses which page to show from this "action" extra: "agreement"
                // here and "privacy" below.
                intent.putExtra("action","agreement");
                activity.startActivity(intent);
            }
        });
        addClick(builder,title, "《隐私政策》", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(activity, WebViewActivity.class);
                intent.putExtra("action","privacy");
                activity.startActivity(intent);
            }
        });
        // Without LinkMovementMethod, the TextView would not send taps to the ClickableSpans.
        tv_dialog_protocol.setMovementMethod(LinkMovementMethod.getInstance());
        tv_dialog_protocol.setText(builder);

        //获得按钮并设置事件
        Button btn_agree=contentView.findViewById(R.id.btn_agree);
        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The consent flag is saved before the dialog closes, so the next call to show or
                // isAgree returns true.
                SharedPreferenceUtil.save(activity,AgreeKey,"true");
                if(activity instanceof MainActivity)
                {
                    ((MainActivity) activity).loadAfterAgree();
                }

                dialog.dismiss();

            }
        });

        //获得按钮并设置事件
        Button btn_disagree=contentView.findViewById(R.id.btn_disagree);
        btn_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining shuts down the whole process, so the app cannot be used until the user
                // agrees.
                System.exit(0);
            }
        });
        dialog = new AlertDialog.Builder(activity)
                .setView(contentView)
                .show();
        //获取屏幕分辨率
        DisplayMetrics metrics=new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Size changes are applied to the window after show(), once the dialog's window exists.
        WindowManager.LayoutParams layoutParams=dialog.getWindow().getAttributes();
        // Integer math gives 4/5 of the screen width and half its height, for example 1080x2340
        // becomes 864x1170.
        layoutParams.width=width*4/5;
        layoutParams.height=height*1/2;
        // With no cancel, neither Back nor an outside tap can close the dialog, so the user must
        // choose one of the two buttons.
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(layoutParams);

        //添加透明布局
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Only the first match of keyWord in string gets a span. If there is no match, start is -1 and
     * nothing is added.
     */
    public void addClick(SpannableStringBuilder sb, String string, String keyWord, final View.OnClickListener clickListener) {
        int start = string.indexOf(keyWord);
        // For example, "请阅读《用户协议》" gives start 3 and end 9, so the span covers the six characters
        // of the bracketed title.
        int end = start + keyWord.length();
        if (start > -1) {
            //设置点击
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(view);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The links are drawn blue with no underline, and the base class still handles
                    // the other link styling first.
                    ds.setColor(Color.BLUE);      //设置文字颜色
                    ds.setUnderlineText(false);      //去掉下划线
                }
            };
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span out of the
            // clickable range.
            sb.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
