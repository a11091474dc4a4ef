/*
 * Receives WeChat SDK callbacks and, when started with the extra enter=login, sends an OAuth
 * authorization request. onResp turns the returned code into an access-token URL and broadcasts
 * it, with result ok, to receivers in this package only. If the activity is destroyed before that
 * broadcast, onDestroy broadcasts result fail instead. finishOnRestart closes the activity when
 * the user comes back without a new intent, and onNewIntent clears it when a callback intent
 * arrives.
 */
package com.jalderel.robot.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evdevan.xunsmart.activitys.NormalActivity;
import com.evdevan.xunsmart.utils.ToastUtils;

public class WXEntryActivity extends NormalActivity implements IWXAPIEventHandler{
    private IWXAPI wxApi;
    
    /**
     * Cleared by onNewIntent, so returning to the activity after a delivered callback does not
     * finish it.
     */
    boolean finishOnRestart = true;
    /**
     * Set just before the ok broadcast so that onDestroy does not also send a fail result.
     */
    boolean loginResultSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // Passes the launching intent to the SDK, so a callback carried in it reaches onResp.
        wxApi.handleIntent(getIntent(), this);

        // Only enter=login starts authorization; its state value is what onResp checks before
        // building the URL.
        String enter = getIntent().getStringExtra("enter");
        if(enter != null && enter.equals("login")){
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_login";
            wxApi.sendReq(req);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        finishOnRestart = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(finishOnRestart){
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every exit without a successful login, including cancel, denial and a null code, reaches
        // this broadcast.
        if(!loginResultSent)
        {
            Intent loginIntent = new Intent("com.jalderel.robot.action.wexin.login.result");
            loginIntent.putExtra("result", "fail");
            loginIntent.setPackage(getPackageName());
            sendBroadcast(loginIntent);
        }
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = null;
        String code = null;
        String state = null;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                try {
                    // A response that is not a SendAuth.Resp throws on the cast; the activity then
                    // shows a toast and finishes without a login result.
                    code = ((SendAuth.Resp) resp).code;
                    state = ((SendAuth.Resp) resp).state; //state 代表传过来的value
                }catch (Exception e){
                    ToastUtils.showToast(this, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
                // Returns without finishing; the fail broadcast is sent only when the activity is
                // later destroyed.
                if(code == null || state == null) {
                    return;
                }

                if(state.equals("wechat_login")){
                    String wxLoginUrlString = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", 
                            "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", code);
                    intent = new Intent("com.jalderel.robot.action.wexin.login.result");
                    intent.putExtra("result", "ok");
                    intent.putExtra("url", wxLoginUrlString);
                    // setPackage limits the broadcast to this app's receivers, since the URL
                    // carries the authorization code.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    loginResultSent = true;
                    finish();
                    return;
                }

                // An auth response with another state leaves the activity open.
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // A failed cast marks a non-auth response; its toast appears only when ShareState
                // reports a share in progress.
                try {
                    code = ((SendAuth.Resp) resp).code;
                    state = ((SendAuth.Resp) resp).state;
                } catch (Exception e) {
                    if (ShareState.getInstance().isSharing()) {
                        ToastUtils.showToast(this, "\u53d6\u6d88\u5206\u4eab", Toast.LENGTH_SHORT);
                    }
                }
                finish();
                break;
            case BaseResp.ErrCode.ERR_COMM:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                finish();
                break;
            // Other error codes neither finish the activity nor broadcast anything.
            default:
                break;
        }

    }
    
}
