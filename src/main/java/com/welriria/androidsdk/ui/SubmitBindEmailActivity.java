/*
 * Shows the screen reached after a bind email has been sent, reading username, cookie, userid and
 * email from the launching Intent and offering close, rebind, resend, switch account and enter
 * game actions. Resend and enter game each build a parameter list with a timestamp and an MD5 sign
 * on the UI thread, then post it from a new thread through HttpTool. The reply string goes to the
 * shared handler tagged with message codes 3 or 4 for the resend, and 1 or 2 for the login. The
 * handler splits the colon-separated reply and shows a toast for the error codes it knows. On a
 * successful login it stores the user and finishes.
 */
package com.welriria.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welriria.androidsdk.bean.LoginResultBean;
import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.MD5;
import com.welriria.androidsdk.util.NetTool;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 提交绑定邮箱后界面
 */
@SuppressLint("NewApi")
public class SubmitBindEmailActivity extends Activity {
    private ImageView image_close_submit_bind_email;
    private Button go_in_game_submit_bind_email_button;
    private Button rebind_submit_bind_email_button;
    private TextView change_account_submit_bind_email;
    private TextView email_has_send2;
    private TextView not_receive_email_textview;
    /**
     * Values from the launching Intent, read once in onCreate; getStringExtra gives null for any
     * extra the launcher did not supply. They are passed on to BindEmailActivity and placed into
     * the request parameters.
     */
    String username;
    String cookie;
    String userid;
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 点击界面外部时不关闭界面（API 11 起可用）
        Integer sdk_version = Integer.valueOf(Build.VERSION.SDK);
        // Build.VERSION.SDK is the API level as a string and HONEYCOMB is 11, so
        // setFinishOnTouchOutside is only called on levels where the method exists.
        if (sdk_version >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }
        // requestWindowFeature has to run before setContentView, because the framework throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
        // Layout and view ids are resolved by resource type and name through ResourceUtil, so each
        // name used in this class must match an existing resource name.
        setContentView(ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "layout", "submit_bind_email"));

        // The extras must be read before initview, which puts email into the confirmation text.
        username = getIntent().getStringExtra("username");
        cookie = getIntent().getStringExtra("cookie");
        userid = getIntent().getStringExtra("userid");
        email = getIntent().getStringExtra("email");
        // UI控件
        initview();
        // initListener must follow initview, because it attaches listeners to the views that
        // initview looks up; calling it first would hit null fields.
        initListener();
    }

    private void initview() {
        image_close_submit_bind_email = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(
                SubmitBindEmailActivity.this, "id", "image_close_submit_bind_email"));
        change_account_submit_bind_email = (TextView) findViewById(ResourceUtil.getResourcesIdByName(
                SubmitBindEmailActivity.this, "id", "change_account_submit_bind_email"));
        email_has_send2 = (TextView) findViewById(ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this,
                "id", "email_has_send2"));
        not_receive_email_textview = (TextView) findViewById(ResourceUtil.getResourcesIdByName(
                SubmitBindEmailActivity.this, "id", "not_receive_email_textview"));
        rebind_submit_bind_email_button = (Button) findViewById(ResourceUtil.getResourcesIdByName(
                SubmitBindEmailActivity.this, "id", "rebind_submit_bind_email_button"));
        go_in_game_submit_bind_email_button = (Button) findViewById(ResourceUtil.getResourcesIdByName(
                SubmitBindEmailActivity.this, "id", "go_in_game_submit_bind_email_button"));
        email_has_send2.setText(email
                + getResources().getString(
                        ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "email_has_send2")));
    }

    private void initListener() {
        // 关闭界面
        image_close_submit_bind_email.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only closes this screen; nothing is returned to the caller.
                SubmitBindEmailActivity.this.finish();
            }
        });
        // 重新绑定邮箱
        rebind_submit_bind_email_button.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rebinding passes userid, cookie and username but not the current email, and this
                // screen finishes so back does not return here.
                Intent intent = new Intent();
                intent.putExtra("userid", userid);
                intent.putExtra("cookie", cookie);
                intent.putExtra("username", username);
                intent.setClass(SubmitBindEmailActivity.this, BindEmailActivity.class);
                startActivity(intent);
                SubmitBindEmailActivity.this.finish();
            }
        });
        // 没有收到邮箱
        not_receive_email_textview.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 发送绑定邮箱请求
                // 首先构造请求参数
                final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // The sign is the MD5 of timestamp, userid, game id, server id and a fixed key
                // string joined in that order with no separators; email and the sdk fields are
                // sent but are not part of the sign.
                String timestamp = ConstantUtil.getTimestamp();
                params.add(new BasicNameValuePair("timestamp", timestamp));
                params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
                params.add(new BasicNameValuePair("serverid", ViewUtil.mServerid));
                params.add(new BasicNameValuePair("userid", userid));
                params.add(new BasicNameValuePair("email", email));
                params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(SubmitBindEmailActivity.this)));
                params.add(new BasicNameValuePair("sdkversion", ConstantUtil
                        .getSdkversion(SubmitBindEmailActivity.this)));
                params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + userid + ViewUtil.mGameid
                        + ViewUtil.mServerid + "YOUR_APP_KEY")));
                // The request runs on a new thread because Android forbids network calls on the
                // main thread; its result reaches the UI only through handler.
                new Thread() {
                    @Override
                    public void run() {
                        // obtainMessage ties the message to handler, so sendMessage delivers it on
                        // the thread handler belongs to, the main thread here.
                        Message msg = handler.obtainMessage();
                        String quickbindResult;
                        try {
                            quickbindResult = HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.quickbind.php", params,
                                    1);
                            Log.i("info", "quickbindResult:    " + quickbindResult);
                            msg.obj = quickbindResult;
                            // Code 3 carries the reply text in obj; the IOException path sends
                            // code 4 with no obj.
                            msg.what = 3;
                            handler.sendMessage(msg);
                        } catch (IOException e) {
                            msg.what = 4;
                            handler.sendMessage(msg);
                        }
                    };
                }.start();
            }
        });
        // Switching account opens LoginWelcomeActivity with no extras and closes this screen.
        change_account_submit_bind_email.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SubmitBindEmailActivity.this, LoginWelcomeActivity.class));
                SubmitBindEmailActivity.this.finish();
            }
        });

        // 进入游戏
        go_in_game_submit_bind_email_button.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Connectivity is checked up front, so no request thread is started while offline.
                if (!NetTool.isNetworkAvailable(SubmitBindEmailActivity.this)) { // 网络故障
                    Toast.makeText(
                            SubmitBindEmailActivity.this,
                            ResourceUtil.getResourcesIdByName(
                                    SubmitBindEmailActivity.this, "string", "network_unavailable"),
                            Toast.LENGTH_LONG).show();
                } else {
                    // 首先构造请求参数
                    final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    // The sign is MD5(timestamp + cookie + gameid + "2android" + a fixed key
                    // string), where "2android" is the logintype and device values below joined
                    // together. Changing either of those parameters means changing that literal
                    // too. The cookie is also sent under the username key.
                    String timestamp = ConstantUtil.getTimestamp();
                    params.add(new BasicNameValuePair("timestamp", timestamp));
                    params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
                    params.add(new BasicNameValuePair("serverid", ViewUtil.mServerid));
                    params.add(new BasicNameValuePair("logintype", "2"));
                    params.add(new BasicNameValuePair("device", "android"));
                    params.add(new BasicNameValuePair("devicetype", ConstantUtil.getDevicetype()));
                    params.add(new BasicNameValuePair("deviceversion", ConstantUtil.getDeviceversion()));
                    params.add(new BasicNameValuePair("deviceudid", ConstantUtil
                            .getDeviceudid(SubmitBindEmailActivity.this)));
                    params.add(new BasicNameValuePair("devicemac", ConstantUtil
                            .getDevicemac(SubmitBindEmailActivity.this)));
                    params.add(new BasicNameValuePair("deviceidfa", "-1"));
                    params.add(new BasicNameValuePair("appversion", ViewUtil.mAppversion));
                    params.add(new BasicNameValuePair("appsflyerid", ViewUtil.appsflyerid));
                    params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(SubmitBindEmailActivity.this)));
                    params.add(new BasicNameValuePair("sdkversion", ConstantUtil
                            .getSdkversion(SubmitBindEmailActivity.this)));
                    params.add(new BasicNameValuePair("username", cookie));
                    params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + cookie + ViewUtil.mGameid
                            + "2android" + "YOUR_APP_KEY")));

                    // This toast is shown before the thread starts, as feedback while the login
                    // request is pending.
                    Toast.makeText(
                            SubmitBindEmailActivity.this,
                            ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string",
                                    "loging"),
                            Toast.LENGTH_SHORT).show();

                    new Thread() {
                        @Override
                        public void run() {
                            Message msg = handler.obtainMessage();
                            String loginResult;
                            try {
                                // Code 1 carries the reply text in obj; code 2 signals an
                                // IOException.
                                loginResult = HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.login.php", params, 1);
                                msg.obj = loginResult;
                                msg.what = 1;
                                handler.sendMessage(msg);
                            } catch (IOException e) {
                                msg.what = 2;
                                handler.sendMessage(msg);
                            }
                        };
                    }.start();
                }
            }
        });
    }

    /**
     * Created as a field with the no-argument constructor while the activity is built on the main
     * thread. It is therefore bound to the main looper, and handleMessage runs where toasts and
     * finish are allowed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 3:
                String quickbindResult = (String) msg.obj;
                // The quickbind reply is colon-separated, with "ok" as its first field on success;
                // otherwise field 1 is the error code, e.g. a reply err:5 shows email_illegal.
                if (quickbindResult.split(":")[0].equals("ok")) { // 绑定邮箱成功，邮件已发送到邮箱
                    Toast.makeText(
                            SubmitBindEmailActivity.this,
                            ResourceUtil
                                    .getResourcesIdByName(SubmitBindEmailActivity.this, "string", "bind_success"),
                            Toast.LENGTH_LONG).show();
                } else {
                    showBindEmailLoginError(quickbindResult.split(":")[1]);
                }
                break;
            case 1:
                String loginResult = (String) msg.obj;
                // For a reply ok:7:u1:c9, parseLoginResult yields userid 7, username u1 and cookie
                // c9.
                LoginResultBean userinfo = parseLoginResult(loginResult);
                // When the flag on LoginAgainActivity is set, the username gets the kuaike prefix
                // before saving, so the stored currentuser value carries that prefix too.
                if (LoginAgainActivity.kuaikeFlag) { // 快客用户
                    userinfo.setUsername("kuaike" + userinfo.getUsername());
                }
                // On success the raw reply's field 3, the cookie, is reported together with
                // login_extradata, joined by a colon; e.g. ok:7:u1:c9 reports c9 followed by a
                // colon and the extra data. The user is saved before the screen closes.
                if ("ok".equals(userinfo.getLoginresult())) {
                    // 通知登录成功
                    ViewUtil.notifyLoginResult(loginResult.split(":")[3] + ":" + ViewUtil.login_extradata);
                    // 保存用户名与cookie
                    ViewUtil.saveUsernameAndCookie(userinfo);
                    // Stored as username:cookie:userid; commit writes synchronously, so the value
                    // is on disk before finish runs.
                    ViewUtil.sp.edit().putString("currentuser",
                            userinfo.getUsername() + ":" + userinfo.getCookie() + ":" + userinfo.getUserid()).commit();
                    SubmitBindEmailActivity.this.finish();
                } else {// 登录失败时只提示错误，不通知登录结果
                    // A failure only shows a toast; the screen stays open so the user can retry.
                    showLoginError(userinfo.getErrorinfo());
                }
                break;
            // Code 2 comes from an IOException in the login thread.
            case 2:
                Toast.makeText(
                        SubmitBindEmailActivity.this,
                        ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string",
                                "network_not_good"),
                        Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    /**
     * Maps a bind error code from the reply to a toast; null and any code not listed show nothing.
     * Codes 4 to 6 mean different things here than in showLoginError, so the two tables cannot be
     * swapped.
     */
    private void showBindEmailLoginError(String errorinfo) {
        if ("1".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "signature_failed"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("2".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "timestamp_expires"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("3".equals(errorinfo)) {
            Toast.makeText(
                    SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string",
                            "parameter_not_formatted"),
                    Toast.LENGTH_LONG).show();
        } else if ("4".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "userid_illegal"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("5".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "email_illegal"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("6".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "email_has_binded"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("998".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "sdk_disabled"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("999".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "system_abnormality"),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * 解析登录结果
     * 
     * @param loginResult
     * @return
     */
    private LoginResultBean parseLoginResult(String loginResult) {
        // A null or empty reply returns the bean as newly constructed, with no field set by this
        // method.
        LoginResultBean userinfo = new LoginResultBean();
        if (!"".equals(loginResult) && loginResult != null) {
            String[] split = loginResult.split(":");
            // A reply with fewer than four fields counts as fail even when its first field is ok,
            // e.g. ok:1:u gives fail.
            userinfo.setLoginresult(split.length > 3 ? split[0] : "fail");
            // Only an "ok" reply of all four fields is read up to field 3. Any other reply is a
            // failure, read only up to field 1, the error code, where it has one.
            if ("ok".equals(userinfo.getLoginresult())) {
                userinfo.setUserid(split[1]);
                userinfo.setUsername(split[2]);
                userinfo.setCookie(split[3]);
            } else if (split.length > 1) {
                userinfo.setErrorinfo(split[1]);
            }
        }
        return userinfo;
    }

    /**
     * Maps a login error code to a toast; codes not listed here, such as 10, and null show
     * nothing.
     */
    private void showLoginError(String errorinfo) {
        if ("1".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "signature_failed"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("2".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "timestamp_expires"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("3".equals(errorinfo)) {
            Toast.makeText(
                    SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string",
                            "parameter_not_formatted"),
                    Toast.LENGTH_LONG).show();
        } else if ("4".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "user_locked"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("5".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "illegal_user"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("6".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "u_p_not_pass"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("7".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "cookie_fail"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("8".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "password_error_five"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("9".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "phone_not_land"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("11".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "account_not_activated"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("998".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "sdk_disabled"),
                    Toast.LENGTH_LONG)
                    .show();
        } else if ("999".equals(errorinfo)) {
            Toast.makeText(SubmitBindEmailActivity.this,
                    ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string", "system_abnormality"),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

}
