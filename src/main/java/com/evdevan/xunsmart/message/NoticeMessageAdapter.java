/*
 * Binds a list of NoticeMsgData notices to RecyclerView rows that all share one item layout,
 * choosing by type code which child views are visible and what they show. bindHolder first decides
 * whether a date header appears by comparing the row's date with the previous row's, then fills
 * the row. For video and photo notices it looks up a cached preview; when none is cached and a
 * session exists, it asks the server for a file list with an AES-encrypted request and loads the
 * matching file's URL into the cache. Asynchronous results are applied only if the view's tag
 * still holds the path they were started for, because RecyclerView reuses holders for other
 * positions. A notice whose file the server no longer lists gets unread value 2 and is saved
 * through ChatMsgDao, so later binds show it as deleted without a request.
 */
package com.evdevan.xunsmart.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.MCSharePageActivity;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.NoticeMsgData;
import com.evdevan.xunsmart.dao.ChatMsgDao;
import com.evdevan.xunsmart.gallery.GalleryConfig;
import com.evdevan.xunsmart.gallery.PreviewActivity;
import com.evdevan.xunsmart.gallery.VideoPlayActivity;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadCallback;
import com.evdevan.xunsmart.gallery.downloadUtils.RequestTask;
import com.evdevan.xunsmart.utils.AesCrypto;
import com.evdevan.xunsmart.utils.BitmapLoader;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.DialogUtil.DialogButtonListener;
import com.evdevan.xunsmart.utils.EncodeUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.NetworkUtil;
import com.evdevan.xunsmart.utils.ToastUtils;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class NoticeMessageAdapter extends RecyclerView.Adapter {

    /**
     * The Activity passed to the constructor; rows are inflated with it and activities are started
     * from it, which works without a new-task flag because it is an Activity.
     */
    private Context context;
    /**
     * Source of the family, the session and the net service used for requests and calls.
     */
    private XunSmartApp app;
    /**
     * Preview bitmap cache keyed by local file path, built on the application context so it does
     * not hold the Activity.
     */
    private BitmapLoader bitmapCache;

    /**
     * The caller's list itself, not a copy; bind and click handlers index straight into it, so the
     * caller must notify the adapter after changing it.
     */
    private ArrayList<NoticeMsgData> messages;


    /**
     * Takes an Activity rather than a plain Context because getApplication() is needed to reach
     * the XunSmartApp.
     */
    public NoticeMessageAdapter(Activity context, ArrayList<NoticeMsgData> messages) {
        this.context = context;
        this.app = (XunSmartApp)context.getApplication();
        this.messages = messages;
        bitmapCache = new BitmapLoader(context.getApplicationContext());

    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        return (messages != null) ? messages.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders and always returns a
        // MessageViewHolder.
        bindHolder((MessageViewHolder)holder, position);
    }


    /**
     * viewType is ignored: every notice type uses item_message_normal and differs only in which
     * child views bindHolder shows. Inflating with a null parent means the root's XML layout
     * params are not applied from a parent.
     */
    public MessageViewHolder createHolder(final ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_message_normal, null);
        return new MessageViewHolder(view);
    }


    public void bindHolder(final MessageViewHolder holder, int position) {

        final NoticeMsgData data = messages.get(position);
        // The header check reads the previous row's date, so headers only group same-day notices
        // that sit next to each other in the list.
        updateTimeline(holder, position);

        // The nickname used in the row texts comes from the first member of the family group
        // matching the notice's device id; the code expects that group to exist and to have at
        // least one member.
        DeviceInfo di = (DeviceInfo) app.getFamily().findGroup(data.getDeviceId()).getMembers().get(0);
        holder.messageIcon.setImageResource(getIconRes(data.getTypeCode()));
        holder.messageTime.setText(formatTime(data.getDate()));
        holder.timeText.setText(formatDate(data.getDate()));
        // Holders are reused, so clickability and both images are reset to defaults before the
        // type-specific branch sets them.
        holder.msgImage.setClickable(true);
        holder.msgImage.setImageResource(R.drawable.message_image_default);
        holder.mcImage.setImageResource(R.drawable.mc_album_default);
        // The tag starts as the raw content; for undeleted videos and photos it is replaced by the
        // local preview path, which the async callbacks compare against.
        holder.msgImage.setTag(data.getContent());

        String content = data.getContent();
        // Each case sets the visibility of every child it relies on, since a recycled holder may
        // still carry another type's layout.
        switch (data.getTypeCode()) {
            // Types 1 and 2 share the preview path; type 1 also shows the play icon and opens the
            // video player on tap, while type 2 opens the photo preview.
            case 1:
            case 2:
                holder.msgImage.setClickable(false);
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.messageContent.setVisibility(View.GONE);
                holder.mcImage.setVisibility(View.GONE);
                holder.msgText.setVisibility(View.VISIBLE);
                holder.msgImage.setVisibility(View.VISIBLE);
                if (data.getTypeCode() == 2) {
                    holder.playIcon.setVisibility(View.GONE);
                    holder.msgText.setText(di.getNickName() + "拍了一张照片");
                } else {
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.msgText.setText(di.getNickName() + "录了一段视频");
                }

                // Unread value 2 marks a notice whose file is already known to be gone; it is
                // written back below when the server reports the file missing, so later binds stop
                // here without a request.
                if (data.getUnread() == 2) {
                    holder.msgImage.setImageResource(R.drawable.image_deleted);
                    holder.msgImage.setClickable(false);
                    if (data.getTypeCode() == 1) {
                        holder.msgText.setText("视频已删除");
                        holder.playIcon.setVisibility(View.GONE);
                    } else {
                        holder.msgText.setText("图片已删除");
                    }
                } else {
                    final String key = data.getContent();
                    Log.e("loadMessageImage", "key: " + key);
                    // The preview path mirrors the content key: previewDir, then the folder part,
                    // then the file name, as split out by NetworkUtil.
                    String folderName = NetworkUtil.getFolderName(key);
                    String fileName = NetworkUtil.getFileName(key);
                    final String imagePath = GalleryConfig.previewDir + folderName + "/" + fileName;
                    holder.msgImage.setTag(imagePath);
                    // A cached preview is shown at once and no request is made.
                    final Bitmap preview = bitmapCache.get(imagePath);
                    if (preview != null) {
                        holder.msgImage.setClickable(true);
                        holder.msgImage.setImageBitmap(preview);
                    } else {
                        // The request body needs the session id, so without one the default image
                        // stays and the tap remains enabled.
                        if (app.getNetService().getSessionId() == null) {
                            holder.msgImage.setClickable(true);
                            holder.msgImage.setImageResource(R.drawable.message_image_default);
                        } else {
                            holder.msgImage.setImageResource(R.drawable.message_image_default);
                            // The on/off query runs alongside every preview request; its reply is
                            // only logged.
                            sendOnOffRequest();
                            JSONObject body = new JSONObject();
                            body.put("prefix", key);
                            body.put("sid", app.getNetService().getSessionId());
                            // The JSON body with prefix and sid is AES-CBC encrypted with the
                            // service's AES key, given as both key arguments, and encoded with
                            // EncodeUtil; the session id is then appended after the encoded body
                            // when the task runs.
                            final String encryptedBody = EncodeUtil.encode(AesCrypto.encryptCbc(
                                    body.toString(),
                                    app.getNetService().getAesKey(),
                                    app.getNetService().getAesKey()));
                            // the request body carries the session id, so only the prefix is logged
                            Log.e("loadMessageImage", "request prefix: " + key);

                            // onStart and onError do nothing, so a failed request leaves the
                            // default image in place.
                            new RequestTask(new DownloadCallback() {
                                @Override
                                public void onStart() {


                                }

                                @Override
                                public void onComplete(String result) {
                                    Log.e("loadMessageImage", "result: " + result);

                                    // A tag that no longer equals imagePath means the holder was
                                    // rebound to another row while the request ran; the result is
                                    // dropped so it is not drawn onto the wrong notice.
                                    if (!((String)holder.msgImage.getTag()).equals(imagePath)) {
                                        holder.msgImage.setClickable(true);
                                    } else {
                                        // A null reply or one shorter than four characters is
                                        // treated as a deleted file.
                                        if (result == null || result.length() == 0 || result.length() < 4) {
                                            holder.msgImage.setImageResource(R.drawable.image_deleted);
                                            holder.msgImage.setClickable(false);
                                            if (data.getTypeCode() == 1) {
                                                holder.msgText.setText("视频已删除");
                                                holder.playIcon.setVisibility(View.GONE);
                                            } else {
                                                holder.msgText.setText("图片已删除");
                                            }
                                            // Persisting unread = 2 makes the deleted state last
                                            // across rebinds, so the next bind takes the deleted
                                            // branch and sends no request.
                                            data.setUnread(2);
                                            ChatMsgDao.getInstance(context).updateChatMsg(data.getDeviceId(),
                                                    app.getFamily().getEid(),
                                                    data,
                                                    data.getDate());
                                        } else {
                                            // The reply is Base64 text; it is decoded, decrypted
                                            // with the same key used for the request, and parsed
                                            // as a JSON object.
                                            JSONObject object = (JSONObject)JSONValue.parse(new String(AesCrypto.decryptCbc(
                                                    Base64.decode(result, Base64.NO_WRAP),
                                                    app.getNetService().getAesKey(),
                                                    app.getNetService().getAesKey())));

                                            final JSONArray files = (JSONArray)object.get("files");
                                            Object code = object.get("code");
                                            // An empty files array means the server holds no such
                                            // file; a missing array falls through to the branch
                                            // below and draws nothing.
                                            if (files != null && files.size() == 0) {
                                                holder.msgImage.setImageResource(R.drawable.image_deleted);
                                                holder.msgImage.setClickable(false);
                                                if (data.getTypeCode() == 1) {
                                                    holder.msgText.setText("视频已删除");
                                                    holder.playIcon.setVisibility(View.GONE);
                                                } else {
                                                    holder.msgText.setText("图片已删除");
                                                }
                                                data.setUnread(2);
                                                ChatMsgDao.getInstance(context).updateChatMsg(data.getDeviceId(),
                                                        app.getFamily().getEid(),
                                                        data,
                                                        data.getDate());
                                            } else {
                                                holder.msgImage.setClickable(true);
                                                // A missing code counts as success; otherwise only
                                                // zero does, and the cast expects the parser to have
                                                // produced an Integer.
                                                if (code == null || (int)code == 0) {
                                                    String fileUrl = null;
                                                    if (files != null) {
                                                        // The reply may list several files; only the entry
                                                        // whose key equals this notice's content key
                                                        // supplies the URL, and the first match wins.
                                                        for (int i = 0; i < files.size(); i++) {
                                                            JSONObject fileInfo = (JSONObject) files.get(i);
                                                            if (((String)fileInfo.get("key")).equals(key)) {
                                                                fileUrl = (String) fileInfo.get("url");
                                                                break;
                                                            }
                                                        }
                                                        if (fileUrl != null && fileUrl.length() > 0) {
                                                            // The file at fileUrl is stored under imagePath; as
                                                            // used here, a non-null return is drawn at once,
                                                            // otherwise the listener draws the bitmap later if
                                                            // the holder's tag still equals that path.
                                                            Bitmap bp = bitmapCache.load(
                                                                    fileUrl,
                                                                    imagePath,
                                                                    new BitmapLoader.BitmapLoadListener() {
                                                                        @Override
                                                                        public void onLoaded(String path, Bitmap bitmap) {
                                                                            if (holder.msgImage != null
                                                                                    && bitmap != null
                                                                                    && path.equals(holder.msgImage.getTag())) {
                                                                                holder.msgImage.setImageBitmap(bitmap);
                                                                            }
                                                                        }
                                                                    });
                                                            if (bp != null) {
                                                                holder.msgImage.setImageBitmap(bp);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                }
                            }).execute(
                                    GalleryConfig.filelistUrl,
                                    encryptedBody + app.getNetService().getSessionId()
                            );
                        }
                    }
                }
                break;
            // Type 3 shows an album cover taken from PreViewUrl in the content JSON, cropped to
            // the album frame; tapping it opens the share page.
            case 3:
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.messageContent.setVisibility(View.GONE);
                holder.mcImage.setVisibility(View.VISIBLE);
                holder.msgText.setVisibility(View.VISIBLE);
                holder.msgImage.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.mcImage.setImageResource(R.drawable.mc_album_default);

                // Content must be a JSON object here; PreViewUrl is optional and the default cover
                // stays when it is missing or empty.
                JSONObject object = (JSONObject)JSONValue.parse(content);
                final String url = (String) object.get("PreViewUrl");
                if (url != null && url.length() > 0) {
                    // The cache path flattens the URL by removing every slash, so a URL a/b.jpg
                    // for device D becomes previewDir + D/mc_ab.jpg, giving each distinct URL its
                    // own file under the device's folder.
                    final String mcImagePath = GalleryConfig.previewDir
                            + data.getDeviceId()
                            + "/mc_"
                            + url.replace("/", "");
                    holder.mcImage.setTag(mcImagePath);
                    Bitmap bp = bitmapCache.load(url, mcImagePath, new BitmapLoader.BitmapLoadListener() {
                        @Override
                        public void onLoaded(String path, Bitmap bitmap) {
                            if (holder.mcImage != null && bitmap != null) {
                                // The tag check drops a result for a holder that has since been
                                // rebound to another album.
                                if (((String) holder.mcImage.getTag()).equals(path)) {
                                    holder.mcImage.setImageBitmap(cropBitmap(bitmap));
                                }
                            }
                        }
                    });
                    if (bp != null) {
                        holder.mcImage.setImageBitmap(cropBitmap(bp));
                    }
                }
                holder.msgText.setText(di.getNickName() + "唱了一首歌");
                break;
            // Types 4 and 7 are plain text; background and click state are cleared because a
            // recycled holder may have been a clickable type 6 row.
            case 4:
                holder.imageLayout.setVisibility(View.GONE);
                holder.messageContent.setVisibility(View.VISIBLE);
                holder.messageContent.setText(content);
                holder.msgText.setVisibility(View.GONE);
                holder.msgImage.setVisibility(View.GONE);
                holder.mcImage.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.messageContent.setBackground(null);
                holder.messageContent.setClickable(false);
                break;
            case 5:
                holder.messageContent.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.msgText.setVisibility(View.GONE);
                holder.msgImage.setVisibility(View.GONE);
                holder.mcImage.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                // Content is JSON with NickName and Type: Type 1 shows the member joined the
                // family, 2 left it, 4 became family admin; any other Type sets no text here.
                JSONObject memberChange = (JSONObject)JSONValue.parse(content);
                String nickName = (String) memberChange.get("NickName");
                String type = (String) memberChange.get("Type");
                if (type.equals("1")) {
                    holder.messageContent.setText(nickName+"加入家庭");
                } else if (type.equals("2")) {
                    holder.messageContent.setText(nickName+"离开家庭");
                } else if (type.equals("4")) {
                    holder.messageContent.setText(nickName+"成为家庭管理员");
                }
                holder.messageContent.setBackground(null);
                holder.messageContent.setClickable(false);
                break;
            case 6:
                holder.imageLayout.setVisibility(View.GONE);
                holder.msgText.setVisibility(View.GONE);
                holder.msgImage.setVisibility(View.GONE);
                holder.mcImage.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.messageContent.setVisibility(View.VISIBLE);
                holder.messageContent.setText(content);

                // Only notices whose text contains the localized call-request-failure string
                // become tappable; all others lose any background and click state from an earlier
                // binding.
                if (!content.contains(app.getString(R.string.videocall_receive_req_fail))) {
                    holder.messageContent.setBackground(null);
                    holder.messageContent.setClickable(false);
                } else {
                    holder.messageContent.setBackgroundResource(R.drawable.videocall_meaasge_bg_selector);
                    holder.messageContent.setClickable(true);
                    holder.messageContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int networkType = NetworkUtil.getNetworkType(context);
                            // -1: no network, 1: mobile data
                            if(networkType != -1) {
                                // A call goes to the current watch: the one that called becomes it.
                                app.setLastWatch(di);
                                // Any connection other than mobile data calls straight away; on
                                // mobile data the user confirms in a dialog first. The call goes
                                // to the family's primary member.
                                if (networkType != 1) {
                                    if (app.getNetService() != null) {
                                        app.getNetService().startCall(app.getFamily().getPrimaryMember());
                                    }
                                } else {
                                    showMobileDataDialog();
                                }
                            }else{
                                // The prompt is shown only when there is no network at all.
                                ToastUtils.showShortToast(context, context.getString(R.string.phone_network_error_prompt));
                            }
                        }
                    });
                }
                break;
            case 7:
                holder.imageLayout.setVisibility(View.GONE);
                holder.msgText.setVisibility(View.GONE);
                holder.msgImage.setVisibility(View.GONE);
                holder.mcImage.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.messageContent.setVisibility(View.VISIBLE);
                holder.messageContent.setText(content);
                holder.messageContent.setBackground(null);
                holder.messageContent.setClickable(false);
                break;
        }

    }

    /**
     * Holds the child views of one row and handles taps on its two images; the notice is looked up
     * at tap time, so it always matches the holder's current binding.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView timeText;
        RelativeLayout timelineLayout;
        ImageView messageIcon;
        TextView messageContent;
        TextView messageTime;
        ImageView msgImage;
        ImageView mcImage;
        TextView msgText;
        ImageView playIcon;
        RelativeLayout imageLayout;

        MessageViewHolder(View itemView) {
            super(itemView);

            timeText = (TextView) itemView.findViewById(R.id.time_txt);
            timelineLayout = (RelativeLayout) itemView.findViewById(R.id.layout_timeline);
            messageIcon = (ImageView) itemView.findViewById(R.id.message_icon);
            messageContent = (TextView) itemView.findViewById(R.id.message_content);
            messageTime = (TextView) itemView.findViewById(R.id.message_time);
            msgImage = (ImageView) itemView.findViewById(R.id.iv_msg_image);
            mcImage = (ImageView) itemView.findViewById(R.id.iv_mc_image);
            msgText = (TextView) itemView.findViewById(R.id.tv_msg_text);
            playIcon = (ImageView) itemView.findViewById(R.id.iv_play);
            imageLayout = (RelativeLayout) itemView.findViewById(R.id.layout_image);

            // Both images share this holder as listener; onClick tells them apart by identity.
            // Deleted previews are made unclickable in bindHolder, so they never reach here.
            msgImage.setOnClickListener(this);
            mcImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, not captured at bind time.
            int index = getAdapterPosition();
            NoticeMsgData d = messages.get(index);

            if (v == msgImage) {
                if (d.getTypeCode() == 1) {
                    // The activity gets only the part after the last slash, so dir/v1.mp4 gives
                    // v1.mp4; content without a slash is passed whole because lastIndexOf returns
                    // -1.
                    String name = d.getContent().substring(d.getContent().lastIndexOf("/") + 1);
                    Intent videoPlayIntent = new Intent(context, VideoPlayActivity.class);
                    videoPlayIntent.putExtra("name", name);
                    context.startActivity(videoPlayIntent);
                } else if (d.getTypeCode() == 2) {
                    // Same name extraction as for videos, handed to the photo preview instead.
                    String name = d.getContent().substring(d.getContent().lastIndexOf("/") + 1);
                    Intent previewIntent = new Intent(context, PreviewActivity.class);
                    previewIntent.putExtra("name", name);
                    context.startActivity(previewIntent);
                }
            } else if (v == mcImage) {
                // Only album notices react to a tap on mcImage; ResourceUrl must be present and
                // non-empty.
                if (d.getTypeCode() == 3) {
                    JSONObject object = (JSONObject) JSONValue.parse(d.getContent());
                    String sharePagUrl = (String) object.get("ResourceUrl");
                    if (sharePagUrl != null && sharePagUrl.length() > 0) {
                        Intent intent = new Intent(context, MCSharePageActivity.class);
                        // The package parameter is appended to the share URL as-is.
                        intent.putExtra("sharePagUrl", sharePagUrl + "&package=xunsmart");
                        context.startActivity(intent);
                    }
                }
            }

        }
    }

    /**
     * Reads the first eight characters as year, month and day, so YYYYMMDDhhmm gives YYYY.MM.DD.
     * Strings of eight or fewer characters return the fixed fallback.
     */
    private String formatDate(String time) {
        String date = "2017.06.01";
        if (time.length() > 8) {
            date = time.substring(0, 4) + "." + time.substring(4, 6) + "." + time.substring(6, 8);
        }
        return date;
    }

    /**
     * Hours and minutes are characters 8 to 11, so YYYYMMDDhhmmss gives hh:mm; the string needs at
     * least 13 characters, and shorter ones return the fixed fallback.
     */
    private String formatTime(String time) {
        String mTime = "16:15";
        if (time.length() > 12) {
            mTime = time.substring(8, 10) + ":" + time.substring(10, 12);
        }
        return mTime;
    }

    /**
     * Queries the onoff key of the family's primary watch; the reply is only logged, and nothing
     * is sent when the net service is null.
     */
    private void sendOnOffRequest() {
        String watchEid = app.getFamily().getPrimaryMember().getEid();
        if (app.getNetService() != null) {
            app.getNetService().queryWatchKey(watchEid, "onoff", new JsonCallback() {
                @Override
                public void onResult(JSONObject request, JSONObject result) {
                    LogUtil.error("NoticeMessageAdapter"+result.toJSONString());
                }
            });
        }
    }

    /**
     * A date header is shown on the first row and on any row whose first eight characters differ
     * from the previous row's; every date therefore needs at least eight characters.
     */
    private void updateTimeline(MessageViewHolder holder, int position) {

        if (position == 0) {
            holder.timelineLayout.setVisibility(View.VISIBLE);
            holder.timeText.setText(formatDate(messages.get(position).getDate()));
        } else {
            // Only the day part is compared, so notices at different times on one day share a
            // single header.
            String nowDate = messages.get(position).getDate().substring(0, 8);
            String prevDate = messages.get(position-1).getDate().substring(0, 8);
            if (!nowDate.equals(prevDate)) {
                holder.timelineLayout.setVisibility(View.VISIBLE);
                holder.timeText.setText(formatDate(messages.get(position).getDate()));
            } else {
                holder.timelineLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Center-crops to the 256:150 album frame (about 1.707). A 1000x300 image is wider: cropWidth
     * = 300*256/150 = 512, starting at x = 500 - 256 = 244. A 300x300 image is narrower:
     * cropHeight = 300*150/256 = 175 by integer division, starting at y = 150 - 87 = 63.
     */
    private Bitmap cropBitmap(Bitmap bp){
        int w = bp.getWidth();
        int h = bp.getHeight();
        double scale = (double)w / (double)h;
        // The check is on the float ratio while the crop sizes use integer math, so the result can
        // be a pixel off the exact ratio.
        if (scale > 256.0 / 150.0) {
            int cropWidth = h * 256 / 150;
            return Bitmap.createBitmap(bp, w / 2 - cropWidth / 2, 0, cropWidth, h, null, false);
        } else {
            int cropHeight = w * 150 / 256;
            return Bitmap.createBitmap(bp, 0, h / 2 - cropHeight / 2, w, cropHeight, null, false);
        }
    }

    /**
     * Asks before calling over mobile data: the cancel button does nothing, and confirm starts the
     * call to the primary member if the net service exists.
     */
    private void showMobileDataDialog(){
        DialogUtil.createDialog(
                context,
                context.getString(R.string.prompt),       //标题
                context.getString(R.string.videocall_request_in_mobile),         //内容
                new DialogButtonListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }, context.getString(R.string.cancel),//button1文字
                new DialogButtonListener() {
                    @Override
                    public void onClick(View view) {
                        if (app.getNetService() != null) {
                            app.getNetService().startCall(app.getFamily().getPrimaryMember());

                        }
                    }
                }, context.getString(R.string.confirm)).show();//button2文字

    }

    /**
     * Types 1, 2 and 3 get their own icons; every other type, including 4 to 7, uses the
     * device-reminder icon.
     */
    private int getIconRes(int type) {

        int res = R.drawable.msg_deviceremind;
        switch (type) {
            case 1:
                res = R.drawable.msg_video;
                break;
            case 2:
                res = R.drawable.msg_photo;
                break;
            case 3:
                res = R.drawable.msg_sing;
                break;
            default:
                break;
        }
        return res;
    }

}
