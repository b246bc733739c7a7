/*
 * Entry screen: when AgreeDialog.show reports true, the web home page opens at once; otherwise the
 * dialog handles consent first.
 */
package com.elmeto.app.safe;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elmeto.app.safe.wv.WebViewActivity;
import com.sydabex.dialog.AgreeDialog;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 未同意协议时先弹窗, 同意后由 AgreeDialog 调用 loadAfterAgree
        if (AgreeDialog.show(this)) {
            loadAfterAgree();
        }
    }

    /**
     * finish drops this screen, so going back from the web page does not return here.
     */
    public void loadAfterAgree() {
        startActivity(new Intent(this, WebViewActivity.class)); // 默认首页
        finish();
    }
}
