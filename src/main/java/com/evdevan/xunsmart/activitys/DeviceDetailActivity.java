/*
 * Shows and edits the profile of one family device (nickname, sex, birthday, head image and the
 * user's relation to it) and sends changes to the server through NetService. onCreate picks the
 * device, fills defaults, copies its values into working fields and registers a broadcast
 * receiver. Clicks and picker results change only those working fields until submitInfo sends
 * them. Server replies arrive as broadcasts: a success result commits the working values into
 * DeviceInfo, and an error result rolls back the head key and relation. pendingAction ties
 * requests to replies: it is set when an upload or submit is sent and cleared when a
 * set-device-info reply arrives.
 */
package com.evdevan.xunsmart.activitys;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.AppInfo;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.services.NetService;
import com.evdevan.xunsmart.utils.BitmapDecoder;
import com.evdevan.xunsmart.utils.CommonUtil;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.HashUtil;
import com.evdevan.xunsmart.utils.ImageLoadUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.view.CustomSettingView;
import com.evdevan.xunsmart.view.CustomerPickerView;
import com.evdevan.xunsmart.view.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.minidev.json.JSONObject;

/**
 * Launched with an optional "watch_id" extra naming the device and an "isEdit" flag. isEdit true
 * shows the back button and hides the relation row. When it is false, a successful or no-change
 * submit also starts MainActivity.
 */
public class DeviceDetailActivity extends NormalActivity implements
		View.OnClickListener {

	/**
	 * Progress dialog shown while a cropped head image uploads; it is dismissed when the
	 * send-image-data broadcast arrives.
	 */
	private LoadingDialog uploadDialog;

	private TextView titleText;
	private ImageButton backButton;

	private ImageView headView;

	private Button completeButton;
	private EditText nicknameEdit;
	private TextView nicknameText;

	private ImageView sexGirlIcon;
	private ImageView sexBoyIcon;

	private TextView sexGirlText;
	private TextView sexBoyText;

	private CustomSettingView birthdayView;
	// 性别 0-女 1-男
	private int sex;

	private CustomSettingView relationView;

	private NetService netService;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each must
	 * stay distinct.
	 */
	private final int requestRelation = 4;
	private final int requestAlbum = 1;
	private final int requestCamera = 2;
	private final int requestCrop = 3;

	/**
	 * cameraFile is where the camera app is told to write the photo; cropFile is the crop output,
	 * later renamed after the hash of its bytes.
	 */
	private File cameraFile = null, cropFile = null;

	/**
	 * The family's primary member object, so setters on it change the copy the app holds, not a
	 * private one.
	 */
	private DeviceInfo deviceInfo;

	/**
	 * Working copies edited on this screen; they reach deviceInfo only after the server reports
	 * success. birthday is eight digits, yyyyMMdd.
	 */
	private String nickname, birthday, relation;

	/**
	 * Values restored if the server reports an error: the head key before the last upload and the
	 * relation before the last submit.
	 */
	private String previousHead;
	private String savedRelation;

	/**
	 * skipResume is set in onActivityResult so the onResume after a picker, camera, crop or
	 * relation screen skips refreshViews. That call would reset the nickname box to the nickname
	 * field and drop typed, unsubmitted text.
	 */
	private boolean isEdit, skipResume;

	/**
	 * Registered in onCreate and unregistered in onDestroy. It reads pendingAction, which
	 * saveCroppedImage sets to 1 and submitInfo sets to 2; while it is non-zero, refresh
	 * broadcasts are ignored so they do not overwrite edits.
	 */
	private BroadcastReceiver receiver;

	// 0默认，1设置头像，2提交
	private int pendingAction; 

	/**
	 * Kept as a field because the year and month listeners rebuild its day list. birthYear,
	 * birthMonth and birthDay hold the picker's two-digit parts while the birthday dialog is open.
	 */
	private CustomerPickerView dayPicker;
	// 生日
	private String birthYear, birthMonth, birthDay;

	/**
	 * A non-empty "watch_id" makes the matching family member primary; otherwise the current
	 * primary member's eid is used. The order matters: ensureDefaults must run before loadFields
	 * and refreshViews, which call length and substring on the nickname and birthday. The final
	 * queries ask the server for fresh data, and the answers come back as broadcasts to the
	 * receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);
		netService = app.getNetService();
		String eid = getIntent().getStringExtra("watch_id");
		isEdit = getIntent().getBooleanExtra("isEdit", false);
		if (eid != null && eid.length() > 0) {
			app.getFamily().setPrimaryMember(
					app.getFamily().findMember(eid));
		} else {
			eid = app.getFamily().getPrimaryMember().getEid();
		}
		deviceInfo = app.getFamily().getPrimaryMember();

		initViews();
		ensureDefaults();
		loadFields();
		bindClickListeners();
		registerActionReceiver();

		if (netService != null) {

			netService.queryWatchInfo(eid);
			netService.queryDeviceInfo(app.getFamily().getEid());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from a started activity keeps the working edits on screen, and clearing the
		// flag lets later resumes refresh again.
		if (skipResume) {
			skipResume = false;
			return;
		}
		refreshViews();
		updateVisibility();
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.tv_title);
		backButton = (ImageButton) findViewById(R.id.iv_title_back);

		headView = (ImageView) findViewById(R.id.iv_head);

		completeButton = (Button) findViewById(R.id.btn_complete);
		nicknameEdit = (EditText) findViewById(R.id.et_nickname);
		nicknameText = (TextView) findViewById(R.id.tv_nickname);
		sexGirlIcon = (ImageView) findViewById(R.id.iv_sex_girl);
		sexBoyIcon = (ImageView) findViewById(R.id.iv_sex_boy);
		sexGirlText = (TextView) findViewById(R.id.tv_sex_girl);
		sexBoyText = (TextView) findViewById(R.id.tv_sex_boy);
		birthdayView = (CustomSettingView) findViewById(R.id.layout_birthday);
		relationView = (CustomSettingView) findViewById(R.id.layout_relation);
		uploadDialog = new LoadingDialog(this, R.style.Theme_DataSheet,
				new LoadingDialog.DialogCallback() {
				});
		uploadDialog.initView();

	}

	private void bindClickListeners() {
		backButton.setOnClickListener(this);
		headView.setOnClickListener(this);
		nicknameText.setOnClickListener(this);
		sexGirlIcon.setOnClickListener(this);
		sexBoyIcon.setOnClickListener(this);
		birthdayView.setOnClickListener(this);
		relationView.setOnClickListener(this);
		completeButton.setOnClickListener(this);
	}

	/**
	 * Pushes the working fields into the views: sex 0 highlights the girl option and 1 the boy
	 * option. birthday needs at least eight characters, so "20121212" shows as "2012-12-12". The
	 * head comes from app.loadAvatarDrawable using deviceInfo's current head key.
	 */
	private void refreshViews() {
		titleText.setText(getString(R.string.device_info));
		nicknameEdit.setText(nickname);
		nicknameEdit.setSelection(nickname.length());
		nicknameText.setText(nickname);
		sexGirlIcon
				.setBackground(sex > 0 ? null : getResources().getDrawable(
						R.drawable.select_either_left));
		sexGirlText
				.setTextColor(sex > 0 ? getResources().getColor(
						R.color.txt_black) : getResources().getColor(
						R.color.txt_white));
		sexBoyIcon
				.setBackground(sex == 0 ? null : getResources().getDrawable(
						R.drawable.select_either_right));
		sexBoyText.setTextColor(sex > 0 ? getResources().getColor(
				R.color.txt_white) : getResources()
				.getColor(R.color.txt_black));
		birthdayView.setState(birthday.substring(0, 4) + "-"
				+ birthday.substring(4, 6) + "-" + birthday.substring(6, 8));
		relationView.setState(relation);
		ImageLoadUtil.load(
				headView,
				R.drawable.head_2,
				app.loadAvatarDrawable(getResources(),
						deviceInfo.getHeadKey(), deviceInfo.getEid(),
						R.drawable.default_head, true));
	}

	/**
	 * Writes the defaults into deviceInfo itself, not only into the working fields, so the shared
	 * member object keeps them.
	 */
	private void ensureDefaults() {
		if (deviceInfo.getNickName() == null) {
			deviceInfo.setNickName(getString(R.string.default_device_nickname));
		}
		if (deviceInfo.getDateOfBirth() == null) {
			deviceInfo.setDateOfBirth("20121212");
		}
	}

	/**
	 * Copies deviceInfo into the working fields. relation and savedRelation start equal, so
	 * isInfoUnchanged sees no relation change until the user picks one.
	 */
	private void loadFields() {
		nickname = deviceInfo.getNickName();
        sex = deviceInfo.getSex();
        birthday = deviceInfo.getDateOfBirth();
		previousHead = deviceInfo.getHeadKey();
		savedRelation = app.getFamily().getRelationName(
				deviceInfo.getEid());
		relation = savedRelation;
	}

	/**
	 * Only an owning app may edit: owners get the editable nickname box, while others see a
	 * read-only text that toasts when tapped.
	 */
	private void updateVisibility() {
		backButton.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		relationView.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		if (app.isDeviceOwnedByApp(deviceInfo)) {
			nicknameText.setVisibility(View.GONE);
		} else {
			nicknameEdit.setVisibility(View.GONE);
			nicknameText.setVisibility(View.VISIBLE);
		}
	}

	private void registerActionReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch (action) {
				// Reloads only when no upload or submit is waiting, so server data does not
				// overwrite edits mid-request.
				case "com.jalderel.robot.action.receive.get.device.info":
				case "com.jalderel.robot.action.refresh.allgroups":
					if (pendingAction == 0) {
						loadFields();
						refreshViews();
					}
					break;
				// Only closes the progress dialog; pendingAction stays 1 until the set-device-info
				// reply.
				case "com.jalderel.robot.action.receive.send.image.data":
					uploadDialog.dismiss();

					break;
				case "com.jalderel.robot.action.receive.set.device.info":
					// A missing extra reads as 0 and is treated as success. Result 1 restores the
					// head key and relation saved before the request.
					int result = intent.getIntExtra("setting_result", 0);
					if (result == 1) { // err
						deviceInfo.setHeadKey(previousHead);
						app.getFamily().putRelation(
								deviceInfo.getEid(), savedRelation);
						refreshViews();
					}
					if (result == 0) { // success
						// Commits the working values into the shared deviceInfo. Only a submit
						// (pendingAction 2) closes the screen, and with isEdit false MainActivity
						// opens next.
						deviceInfo.setNickName(nickname);
						deviceInfo.setSex(sex);
						deviceInfo.setDateOfBirth(birthday);
						if (pendingAction == 2) {
							finish();
							if (!isEdit) {
								startActivity(new Intent(
										DeviceDetailActivity.this,
										MainActivity.class));
							}
						}
						sendBroadcast(new Intent(
								"com.jalderel.robot.action.receive.set.device.info.change"));
					}
					// Any set-device-info reply, including codes other than 0 and 1, clears the
					// pending request.
					pendingAction = 0;
					break;
				default:
					break;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalderel.robot.action.refresh.allgroups");
		filter.addAction("com.jalderel.robot.action.receive.get.device.info");
		filter.addAction("com.jalderel.robot.action.receive.set.device.info");
		filter.addAction("com.jalderel.robot.action.receive.send.image.data");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onClick(View v) {
		// Sex, head and birthday edits are limited to owning apps, and other apps get a toast;
		// anyone can change the relation.
		switch (v.getId()) {
		case R.id.iv_title_back:
			finish();
			break;
		case R.id.btn_complete:
			submitInfo();
			break;

		case R.id.tv_nickname:
			ToastUtils.showShortToast(this,
					getString(R.string.need_admit_edit));
			break;
		case R.id.iv_sex_girl:
			if (!app.isDeviceOwnedByApp(deviceInfo)) {
				ToastUtils.showShortToast(this,
						getString(R.string.need_admit_edit));
				break;
			}
			// Sets the working sex and repaints both options directly, with the same colours
			// refreshViews uses for sex 0.
			sex = 0;
			sexGirlIcon.setBackground(getResources().getDrawable(
					R.drawable.select_either_left));
			sexGirlText.setTextColor(getResources().getColor(R.color.txt_white));
			sexBoyIcon.setBackground(null);
			sexBoyText.setTextColor(getResources().getColor(R.color.txt_black));
			break;
		case R.id.iv_sex_boy:
			if (!app.isDeviceOwnedByApp(deviceInfo)) {
				ToastUtils.showShortToast(this,
						getString(R.string.need_admit_edit));
				break;
			}
			sex = 1;
			sexGirlIcon.setBackground(null);
			sexGirlText.setTextColor(getResources().getColor(R.color.txt_black));
			sexBoyIcon.setBackground(getResources().getDrawable(
					R.drawable.select_either_right));
			sexBoyText.setTextColor(getResources().getColor(R.color.txt_white));
			break;
		case R.id.iv_head:
			if (!app.isDeviceOwnedByApp(deviceInfo)) {
				ToastUtils.showShortToast(this,
						getString(R.string.need_admit_edit));
				break;
			}
			showHeadPicker();
			break;
		case R.id.layout_birthday:
			if (!app.isDeviceOwnedByApp(deviceInfo)) {
				ToastUtils.showShortToast(this,
						getString(R.string.need_admit_edit));
				break;
			}
			showBirthdayPicker();
			break;
		// Opens RelationSetActivity with the current family relation in "attri"; the choice comes
		// back under requestRelation.
		case R.id.layout_relation:
			String currentRelation = app.getFamily().getRelationName(
					deviceInfo.getEid());
			Intent intent = new Intent(this, RelationSetActivity.class);
			intent.putExtra("attri", currentRelation);
			startActivityForResult(intent, requestRelation);
			break;
		default:
			break;
		}

	}

	/**
	 * Position 1 launches the camera; any other position, including 0, opens the album. The second
	 * callback's onClick does nothing.
	 */
	private void showHeadPicker() {
		ArrayList<String> items = new ArrayList<String>();
		items.add(getText(R.string.head_edit_camera).toString());
		items.add(getText(R.string.head_edit_pics).toString());
		Dialog listDialog = DialogUtil.createListDialog(this, getText(
				R.string.edit_head).toString(), items,
				new DialogUtil.ListDialogListener() {
					@Override
					public void onItemClick(View v, int position) {
						if (position == 1) {
							takePhoto();
						} else {
							pickImage();
						}
					}
				}, -1, new DialogUtil.DialogCallback() {

					@Override
					public void onClick(View v, String selectedValue) {
					}
				}, getText(R.string.cancel).toString());
		listDialog.show();
	}

	/**
	 * Reads the stored deviceInfo date, not the working birthday field, so an unsubmitted pick is
	 * not shown when the dialog reopens. "20121212" splits into "2012", "12" and "12".
	 */
	private void showBirthdayPicker() {
		if (deviceInfo.getDateOfBirth() == null) {
			deviceInfo.setDateOfBirth("20121212");
		}
		birthYear = deviceInfo.getDateOfBirth().substring(0, 4);
		birthMonth = deviceInfo.getDateOfBirth().substring(4, 6);
		birthDay = deviceInfo.getDateOfBirth().substring(6, 8);

		final Dialog dialog = new Dialog(this, R.style.Theme_DataSheet);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.xiaomi_dialog_sel_birth, null);
		final CustomerPickerView yearPicker = (CustomerPickerView) view
				.findViewById(R.id.year_pv);
		yearPicker.setMarginAlphaValue(3.8f, "H");
		final CustomerPickerView monthPicker = (CustomerPickerView) view
				.findViewById(R.id.month_pv);
		monthPicker.setMarginAlphaValue(3.8f, "H");

		dayPicker = (CustomerPickerView) view.findViewById(R.id.day_pv);
		dayPicker.setMarginAlphaValue(3.8f, "H");
		View picker = view.findViewById(R.id.birthday_picker_view);

		// Divider lines sit at 40% and 70% of screen width. Labels are padded by a share of the
		// width plus a term scaled from 1080; on a 1080-pixel screen the year gets 216+55=271, the
		// month 594+30=624 and the day 918+30=948.
		int screenWidth = AppInfo.getInstance(getApplicationContext())
				.getScreenWidth();
		View line1 = view.findViewById(R.id.line_1);
		View line2 = view.findViewById(R.id.line_2);

		line1.setTranslationX(picker.getX() + screenWidth * 4 / 10);
		line2.setTranslationX(picker.getX() + screenWidth * 7 / 10);

		TextView tv_year = (TextView) view.findViewById(R.id.tv_year_pv);
		tv_year.setPadding(screenWidth * 2 / 10 + 55 * screenWidth / 1080, 0, 0,
				0);
		tv_year.setTextColor(0xffdf5600);
		TextView tv_month = (TextView) view.findViewById(R.id.tv_month_pv);
		tv_month.setPadding(screenWidth * 11 / 20 + 30 * screenWidth / 1080, 0,
				0, 0);
		tv_month.setTextColor(0xffdf5600);
		TextView tv_day = (TextView) view.findViewById(R.id.tv_day_pv);
		tv_day.setPadding(screenWidth * 17 / 20 + 30 * screenWidth / 1080, 0, 0,
				0);
		tv_day.setTextColor(0xffdf5600);

		final List<String> yearList = new ArrayList<String>();
		final List<String> monthList = new ArrayList<String>();
		final List<String> dayList = new ArrayList<String>();

		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		// Years run from 2000 to the current year inclusive, so a year's list index is year minus
		// 2000.
		for (int i = 2000; i < currentYear + 1; i++) {
			yearList.add(i < 10 ? "0" + i + "" : i + "");
		}

		for (int i = 1; i < 13; i++) {
			monthList.add(i < 10 ? "0" + i + "" : i + "");
		}

		// This 31-day list is built but never set; the day picker gets a list sized to the month
		// below.
		for (int i = 1; i < 32; i++) {
			dayList.add(i < 10 ? "0" + i + "" : i + "");
		}
		yearPicker.setData(yearList);
		// Changing the year rebuilds the day list from DateUtils.daysInMonth and clamps the chosen
		// day. For example, day "31" moving to a 30-day month selects index 29 and sets birthDay
		// to "30".
		yearPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener() {

			@Override
			public void onSelect(String text) {
				birthYear = text;
				int dayCount = DateUtils.daysInMonth(birthYear, birthMonth);
				List<String> dayList = new ArrayList<String>();
				for (int i = 1; i < dayCount + 1; i++) {
					dayList.add(i < 10 ? "0" + i + "" : i + "");
				}
				dayPicker.setData(dayList);
				if ((Integer.valueOf(birthDay).intValue()) > dayCount) {
					dayPicker.setSelected(dayCount - 1);
					birthDay = Integer.valueOf(dayCount).toString();
				} else {
					dayPicker.setSelected(Integer.valueOf(birthDay) - 1);
				}

			}
		});
		// Index is year minus 2000, e.g. 2012 gives 12.
		yearPicker.setSelected(Integer.valueOf(birthYear) - 2000);

		monthPicker.setData(monthList);
		// Same rebuild and clamp as the year listener, driven by the month.
		monthPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener() {

			@Override
			public void onSelect(String text) {
				birthMonth = text;

				int dayCount = DateUtils.daysInMonth(birthYear, birthMonth);
				List<String> dayList = new ArrayList<String>();
				for (int i = 1; i < dayCount + 1; i++) {
					dayList.add(i < 10 ? "0" + i + "" : i + "");
				}
				dayPicker.setData(dayList);
				if ((Integer.valueOf(birthDay)) > dayCount) {
					dayPicker.setSelected(dayCount - 1);
					birthDay = Integer.valueOf(dayCount).toString();
				} else {
					dayPicker.setSelected(Integer.valueOf(birthDay) - 1);
				}
			}
		});
		monthPicker.setSelected(Integer.valueOf(birthMonth) - 1);

		// Day list for the starting year and month; setSelected receives birthDay minus one, e.g.
		// "12" gives 11.
		int dayCount = DateUtils.daysInMonth(birthYear, birthMonth);
		List<String> currentDays = new ArrayList<String>();
		for (int i = 1; i < dayCount + 1; i++) {
			currentDays.add(i < 10 ? "0" + i + "" : i + "");
		}
		dayPicker.setData(currentDays);
		dayPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener() {

			@Override
			public void onSelect(String text) {
				birthDay = text;
			}
		});
		dayPicker.setSelected(Integer.valueOf(birthDay) - 1);

		Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Joins the parts into yyyyMMdd, e.g. "2012"+"03"+"05" gives 20120305, and
				// compares it as a number with the first eight characters of
				// DateUtils.formatNow(). Only a value not greater than that replaces the working
				// birthday; the dialog closes either way.
				String selectedValue = birthYear + birthMonth + birthDay;
				if (Long.parseLong(selectedValue) <= Long
						.parseLong(DateUtils.formatNow().substring(0, 8))) {
					birthday = selectedValue;
					birthdayView.setState(birthday.substring(0, 4) + "-"
							+ birthday.substring(4, 6) + "-"
							+ birthday.substring(6, 8));
				} else {
					ToastUtils.showToast(DeviceDetailActivity.this, getString(R.string.date_error), 0);
				}
				dialog.dismiss();
			}
		});

		// Anchors the dialog at the bottom, full width, with no decor padding.
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams dialogParams = dialogWindow.getAttributes();
		dialogParams.x = 0;
		dialogParams.y = -1000;
		dialogParams.gravity = Gravity.BOTTOM;
		dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(dialogParams);
		dialog.setContentView(view);
		dialog.show();

	}

	/**
	 * The result arrives under requestAlbum, and the picked image's Uri goes to cropImage.
	 */
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, requestAlbum);
	}

	/**
	 * Uses a timestamp name in the icon directory. EXTRA_OUTPUT makes the camera write the image
	 * there, and cameraFile remembers the file for onActivityResult.
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File savedPhoto = new File(XunSmartApp.getIconDir(),
				System.currentTimeMillis() + ".jpg");
		if (savedPhoto.exists()) {
			savedPhoto.delete();
		}
		cameraFile = savedPhoto;
		Uri u = Uri.fromFile(cameraFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
		startActivityForResult(intent, requestCamera);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// Every result, cancels included, suppresses the next onResume refresh.
		skipResume = true;

		switch (requestCode) {
		case requestAlbum:
			if (result != null) {
				try {
					cropImage(result.getData());
				} catch (Exception e) {
					LogUtil.error(
							getString(R.string.get_image_from_album_failed), e);// 拿相册图片出错
					e.printStackTrace();
				}
			}
			break;
		case requestCamera:
			// Inserts the photo file into MediaStore with its path in DATA to get a content Uri
			// for the crop intent; failures are only printed.
			if (cameraFile != null && cameraFile.exists()) {
				try {
					ContentValues values = new ContentValues(4);
					values.put(MediaColumns.DISPLAY_NAME, "headimage");
					values.put(Images.ImageColumns.DESCRIPTION,
							"this is headimage");
					values.put(MediaColumns.MIME_TYPE, "image/jpeg");
					values.put(Images.ImageColumns.DATA,
							cameraFile.getAbsolutePath());
					Uri photoUri = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);
					cropImage(photoUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// Runs whatever the result and resultCode. saveCroppedImage is posted 100 ms later through
		// a Handler on this thread and reads whatever cropFile holds.
		case requestCrop:
			if (result != null) {
				app.debugLog("startPhotoZoom crop data =="
						+ result);
			} else {
				app.debugLog("startPhotoZoom crop data == null");
			}
			new Handler().postDelayed(new Runnable() {
				public void run() {
					saveCroppedImage();
				}
			}, 100);
			break;
		case requestRelation:
			// Only the working relation and its row change here; the family mapping is written in
			// submitInfo.
			if (resultCode == RESULT_OK) {
				relation = result.getStringExtra("attri");
				relationView.setState(relation);
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	/**
	 * Output always goes to the same tempcrop.jpg, deleted first so a stale crop is not reused.
	 * The crop is square (1:1) at 720×720 in JPEG and is written to the file, since return-data is
	 * false.
	 */
	private void cropImage(Uri photoUri) {
		File savedPhoto = new File(XunSmartApp.getIconDir(), "tempcrop.jpg");
		if (savedPhoto.exists()) {
			savedPhoto.delete();
		}
		cropFile = savedPhoto;

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 720);
		intent.putExtra("outputY", 720);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		intent.putExtra("return-data", false);
		startActivityForResult(intent, requestCrop);
	}

	/**
	 * A bitmap wider or taller than 720 is resampled. It is then written as JPEG at quality 70,
	 * rewritten at 50 and then 10 while the file is over 46080 bytes (45 KB).
	 */
	private void saveCroppedImage() {
		Bitmap photo = null;
		try {
			photo = MediaStore.Images.Media.getBitmap(
					getContentResolver(), Uri.fromFile(cropFile));
			if (photo.getWidth() > 720
					|| photo.getHeight() > 720) {
				photo = BitmapDecoder.decodeSampled(cropFile.getPath(),
						720,
						720);
			}
			FileOutputStream out = new FileOutputStream(cropFile);
			photo.compress(Bitmap.CompressFormat.JPEG, 70, out);
			if (cropFile.length() > 46080L) {
				OutputStream fo = new FileOutputStream(cropFile);
				photo.compress(Bitmap.CompressFormat.JPEG, 50, fo);
			}
			if (cropFile.length() > 46080L) {
				OutputStream fo = new FileOutputStream(cropFile);
				photo.compress(Bitmap.CompressFormat.JPEG, 10, fo);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		BitmapDrawable drawable = new BitmapDrawable(getApplicationContext()
				.getResources(), photo);

		// The file's bytes are hashed and stored as the hash plus ".jpg". The hash becomes the new
		// head key, and the old key stays in previousHead for rollback on error.
		try {
			byte[] data = CommonUtil.readFileBytes(cropFile);
			String newHash = HashUtil.hash(data);
			File savedPhoto = new File(XunSmartApp.getIconDir(), newHash
					+ ".jpg");
			cropFile.renameTo(savedPhoto);
			OutputStream os = new FileOutputStream(savedPhoto);
			os.write(data);
			os.flush();
			previousHead = deviceInfo.getHeadKey();
			deviceInfo.setHeadKey(newHash);

			ImageLoadUtil.load(headView, R.drawable.head_2, drawable);
			if (netService != null) {
				// Uploads the bytes. pendingAction 1 blocks refresh broadcasts until the
				// set-device-info reply, and the dialog is shown only if it is not already
				// showing.
				netService.uploadHeadImage(1,
						deviceInfo.getEid(), data);
			}
			pendingAction = 1;
			if (!uploadDialog.isShowing()) {
				uploadDialog.setContent(1,
						getString(R.string.is_upload_image));
				uploadDialog.show();
			}
		} catch (Exception e) {
			LogUtil.error(getString(R.string.save_image_data_failed),
					e);
		}

	}

	/**
	 * Reads the nickname box and snapshots the current family relation for rollback. It then
	 * writes the working relation into the family at once, before any check.
	 */
	private void submitInfo() {
		if (netService == null)
			return;
		nickname = nicknameEdit.getText().toString();
		savedRelation = app.getFamily().getRelationName(
				deviceInfo.getEid());
		app.getFamily().putRelation(deviceInfo.getEid(), relation);

		// With nothing changed, the screen just closes; with isEdit false it continues to
		// MainActivity.
		if (isInfoUnchanged()) {
			finish();
			if (!isEdit) {
				startActivity(new Intent(DeviceDetailActivity.this,
						MainActivity.class));
			}
			return;
		}
		// An empty nickname only shows a toast; nothing is sent and pendingAction is left as it
		// was.
		if (nickname.length() < 1) {
			ToastUtils.showShortToast(this, getText(R.string.wrong_nickname)
					.toString());
		} else {
			// Owners send nickname, sex and birthday plus the family "Custom" setting, while
			// others send only the "Custom" setting. Both set pendingAction 2 so the success reply
			// closes the screen.
			if (app.isDeviceOwnedByApp(deviceInfo)) {
				JSONObject info = new JSONObject();
				info.put("NickName", nickname);
				info.put("Sex", sex);
				info.put("DateOfBirth", birthday);
				netService.setDeviceInfo(deviceInfo.getEid(), info);
				netService.modifyDeviceSetting(app.getFamily().getEid(),
						"Custom", app.getFamily().getCustomInfo().toJson());
				pendingAction = 2;
			} else {
				netService.modifyDeviceSetting(app.getFamily().getEid(),
						"Custom", app.getFamily().getCustomInfo().toJson());
				pendingAction = 2;
			}
		}
	}

	/**
	 * Compares the working values with deviceInfo, and relation with savedRelation, which
	 * submitInfo has just set to the relation before this submit. nickname, birthday and relation
	 * must be non-null.
	 */
	private boolean isInfoUnchanged() {
		return (nickname.equals(deviceInfo.getNickName())
		 && sex == deviceInfo.getSex()
		 && birthday.equals(deviceInfo.getDateOfBirth())
		&& relation.equals(savedRelation));
	}

	/**
	 * Unregisters the receiver that onCreate registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
