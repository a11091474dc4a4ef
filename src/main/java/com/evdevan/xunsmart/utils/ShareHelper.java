/*
 * Builds a full-width share dialog anchored to the bottom of the screen, and carries out the four
 * kinds of share behind its icons. showShareDialog inflates the layout and swaps in "uninstall"
 * images for apps that are missing. It wires each icon to dismiss the dialog and then call
 * shareWebpage (two WeChat scenes), shareToQZone, or shareText's system chooser. shareWebpage
 * wraps the URL and hands off to sendMediaMessage, which turns the image into a 60x60 PNG
 * thumbnail through bitmapToBytes and sets the ShareState sharing flag before sending.
 * isAppInstalled and api.isWXAppInstalled are checked once when the dialog is built and again in
 * the WeChat and QZone click handlers, so the install state is current at click time.
 */
package com.evdevan.xunsmart.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.jalderel.robot.R;
import com.jalderel.robot.wxapi.ShareState;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class ShareHelper {

    /**
     * Returns the dialog without showing it, so the caller must call show(). The summary becomes
     * the QZone title, and summary and url are joined with a space for the system share text.
     */
    public static Dialog showShareDialog(final Context context,
                                        final IWXAPI api, final com.tencent.tauth.Tencent qqApi, final String title, final String summary, final String imagePath, final String url) {
        final Dialog dialog = new Dialog(context, R.style.Theme_DataSheet);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.share_dialog_select, null);

        ImageView weixin = (ImageView) layout.findViewById(R.id.iv_share_weixin);
        ImageView pengyouquan = (ImageView) layout.findViewById(R.id.iv_share_pengyouquan);
        ImageView qzone = (ImageView) layout.findViewById(R.id.iv_share_qzone);
        ImageView more = (ImageView) layout.findViewById(R.id.iv_share_more);

        // Only the icon changes here; the click handler still runs and shows a toast if QQ is
        // missing.
        if(!isAppInstalled(context, "com.tencent.mobileqq")) {
            qzone.setBackgroundResource(R.drawable.share_qzone_uninstall);
        }
        if(!api.isWXAppInstalled()) {
            weixin.setImageResource(R.drawable.share_weixin_uninstall);
            pengyouquan.setImageResource(R.drawable.share_pengyouquan_uninstall);
        }
        weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler dismisses first, so the dialog closes whichever branch follows.
                dialog.dismiss();
                if(api.isWXAppInstalled()) {

                    // decodeFile returns null when the path is missing or can't be decoded, and
                    // the bundled drawable is then used as the thumbnail.
                    Bitmap logo = BitmapFactory.decodeFile(imagePath);

                    if(logo==null) {
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.bind_new_watch_welcome);
                    }
                    shareWebpage(api, url, title, logo, summary, SendMessageToWX.Req.WXSceneSession);
                } else {

                    ToastUtils.showToast(context, "未安装微信", Toast.LENGTH_SHORT);
                }
            }
        });
        // Same flow as the weixin handler, but it sends to the timeline scene instead of a chat
        // session.
        pengyouquan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(api.isWXAppInstalled()) {

                    Bitmap logo = BitmapFactory.decodeFile(imagePath);

                    if(logo==null) {
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.bind_new_watch_welcome);
                    }
                    shareWebpage(api, url, title, logo, summary, SendMessageToWX.Req.WXSceneTimeline);
                } else {
                    ToastUtils.showToast(context, "未安装微信", Toast.LENGTH_SHORT);
                }
            }
        });
        qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(isAppInstalled(context, "com.tencent.mobileqq")) {
                    // Null is passed as the listener, so QqShareListener is not attached to shares
                    // started from this dialog.
                    shareToQZone(context, qqApi, summary, url, imagePath, null);
                } else {
                    ToastUtils.showToast(context,"未安装QQ", Toast.LENGTH_SHORT);
                }
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                shareText(context, title, summary+" "+url, imagePath);
            }
        });

        // Zero decor padding and MATCH_PARENT width make the dialog span the screen, and
        // Gravity.BOTTOM anchors it to the bottom edge; the attributes are applied before the
        // content view is set.
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;//X轴坐标
        lp.y = -1000;//Y轴坐标
        lp.gravity = Gravity.BOTTOM;
        lp.width = ActionBar.LayoutParams.MATCH_PARENT;// width of Dialog
        dialog.onWindowAttributesChanged(lp);
        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * Precondition: context must be an Activity, because it is cast for the SDK call. The summary
     * key is always sent empty, and the caller's title fills the title key.
     */
    public static void shareToQZone(Context context, com.tencent.tauth.Tencent qqApi, String title, String targetUrl, String imageLocalUrl, QqShareListener listener) {
        Bundle params = new Bundle();
        params.putString("summary", "");
        params.putString("title", title);
        params.putString("targetUrl", targetUrl);
        params.putString("imageLocalUrl", imageLocalUrl);
        params.putInt("req_type", 1);
        params.putInt("cflag", 1);
        qqApi.shareToQzone((Activity) context, params, listener);
    }

    public static boolean shareWebpage(IWXAPI api, String webpageUrl, String title, Bitmap bitmap, String content, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        return sendMediaMessage(api, webpage, title, bitmap, content, scene);
    }

    private static boolean sendMediaMessage(IWXAPI api, WXMediaMessage.IMediaObject mediaObject,
                                           String title, Bitmap bitmap, String description, int scene) {
        // A null title, description or bitmap leaves that message field unset instead of failing.
        WXMediaMessage msg = new WXMediaMessage(mediaObject);
        if(title!=null) msg.title = title;
        if(description!=null) msg.description = description;
        if(bitmap!=null) {
            // bitmapToBytes recycles this scaled copy after encoding it to PNG.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 60, 60, true);
            msg.thumbData = bitmapToBytes(thumbBmp, true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        // The flag is set before sendReq, whether or not sendReq then returns false.
        ShareState.getInstance().setSharing(true);
        return api.sendReq(req);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. When recycle is true the source
     * must not be used afterwards; the bytes are still valid because compress has already written
     * them into bos.
     */
    public static byte[] bitmapToBytes(Bitmap source, boolean recycle) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, bos);
        if(recycle) {
            source.recycle();
        }
        byte[] result = bos.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, so a failure here never changes the
            // returned bytes.
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null or empty name returns false without querying. GET_UNINSTALLED_PACKAGES also matches
     * packages removed with their data kept, so such apps count as installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(
                    packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the chooser; the title is used both
     * as the subject and as the chooser heading.
     */
    public static void shareText(Context context, String title, String content, String imagePath) {
        // Create the text message with a string
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(Intent.createChooser(sendIntent, title));
    }

    /**
     * This is a non-static inner class, so creating one needs an enclosing ShareHelper instance.
     * Each callback shows its toast through the application context.
     */
    public class QqShareListener implements com.tencent.tauth.IUiListener {
        private Context context;
        public QqShareListener(Context context) {
            this.context = context;
        }
        public void onComplete(Object response) {
            // Assumes the response is a JSONObject; any other type throws ClassCastException here.
            JSONObject jsonObject = (JSONObject) response;
            Log.d("ShareHelper", "jsonObject: " + jsonObject);
            ToastUtils.showShortToast(context.getApplicationContext(),"发送成功");
        }
        public void onError(com.tencent.tauth.UiError uiError) {
            LogUtil.info("qZone find error:"+ uiError.toString());
            ToastUtils.showShortToast(context.getApplicationContext(),"分享失败，请稍后重试！");
        }
        public void onCancel() {
            ToastUtils.showShortToast(context.getApplicationContext(),"取消分享");
        }
    }
}
