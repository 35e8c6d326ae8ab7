/*
 * Builds a bottom popup panel for sending a safety message, made of three preset texts and one
 * custom entry, each preset editable through its own pencil icon. Three SharedPreferences files
 * hold the state across openings: the preset texts, the index of the selected option (0 for
 * custom, 1–3 for presets), and the last custom text. The constructor restores that state and
 * wires every listener. Edit-icon clicks switch the panel to a save view that writes one preset
 * back. The send button validates contacts and length, stores a UserMessage, converts it to a card
 * message, hands it to BeidouHandler, starts the wait timers and dismisses. Every dismissal
 * persists the input field and hides the keyboard.
 */
package com.quaritix.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.activity.SetfamilyContactActivity;
import com.quaritix.activity.SetteammateContactActivity;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.dto.FamilyDto;
import com.quaritix.dto.PartnerDto;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.BeidouHandler;
import com.quaritix.util.BoxMethod;
import com.quaritix.util.CalculateUtil;
import com.valledex.dto.CardMessageDto;
import com.valledex.util.CommonMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SafetyPopuWindow extends PopupWindow implements View.OnClickListener {
	/**
	 * Maximum length in GBK-encoded bytes, not in characters: GBK uses two bytes for a Chinese
	 * character and one for ASCII, so 19 Chinese characters (38 bytes) pass, while 10 Chinese
	 * characters plus 19 digits (39 bytes) fail.
	 */
	private static final int LIMIT_COUNT = 38;

	private View mMenuView;
	private EditText inputEditText;
	private EditText saveEditText;
	private ImageView safetymsg1ImageView, safetymsg2ImageView,
			safetymsg3ImageView;
	public Button sendSafetyMsgButton, saveSafetyMsgButton;
	private RadioButton safetymsg1RadioButton, safetymsg2RadioButton,
			safetymsg3RadioButton, diymsgRadioButton;
	private MyRadioGroup myRadioGoup;
	public TextView promptTextView, limitcountsaveTextView,
			limitcountinputTextView;
	private ViewGroup saveView, inputView, sendView;
	private CheckBox sendSafeFamilyCheckBox, sendSafePartnerCheckBox;
	private Context context;
	/**
	 * editTag is set by onClick to 1, 2 or 3 for the preset being edited and read by the save
	 * button; while it is still 0, saving changes no radio text and writes no preference key.
	 * withChecked holds the option index worked out in the radio-group listener.
	 */
	private int editTag, withChecked;
	/**
	 * safetyMsg is reused as scratch while each preset text is loaded; hasContent is the restored
	 * custom text.
	 */
	String safetyMsg, hasContent;
	int isChecked;
	/**
	 * Preference file names: preset texts, selected option index, and last custom input.
	 */
	private static final String SHAREDPREFERENCES_SAFETYMSG = "safety_msg";
	private static final String SHAREDPREFERENCES_SAFEISCHECKED = "safeis_checked";
	private static final String SHAREDPREFERENCES_SAFEINPUT = "safe_input";
	private View addview2;

	private CalculateUtil calculateUtilInput;
	private CalculateUtil calculateUtilSave;
	/**
	 * Also used as the default when reading SafeContent, so getting this exact string back means
	 * nothing was stored and it is shown as a hint instead of text.
	 */
	private static String strHint = "自定义输入（不能多于19个字）";


	public SafetyPopuWindow(final Activity context, View.OnClickListener itemOnClick) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popupwindow_send_safety_panel,
				null);
		limitcountinputTextView = (TextView) mMenuView
				.findViewById(R.id.popuview_saysafe_textview_inputlimitstr);

		inputEditText = (EditText) mMenuView
				.findViewById(R.id.popuview_saysafe_edittext_input);

		SharedPreferences sharedSafeContent = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFEINPUT, Context.MODE_PRIVATE);
		hasContent = sharedSafeContent.getString("SafeContent", strHint);
		// A stored custom text is put in as real text, so it is sent again unless changed; only
		// the default case shows the hint.
		if (hasContent.equals(strHint)) {
			inputEditText.setHint(hasContent);
		} else {
			inputEditText.setText(hasContent);
		}


		// Each counter helper is bound to one field, its own count label and the same 38-byte
		// limit, one for the input field and one for the save field.
		calculateUtilInput = new CalculateUtil();
		calculateUtilInput.updateParams(limitcountinputTextView, LIMIT_COUNT,
				inputEditText);

		sendView = (ViewGroup) mMenuView
				.findViewById(R.id.popuview_saysafe_layout_sendmsgview);
		inputView = (ViewGroup) mMenuView
				.findViewById(R.id.popuview_saysafe_layout_inputview);
		saveView = (ViewGroup) mMenuView
				.findViewById(R.id.popuview_saysafe_layout_saveview);
		addview2 = mMenuView.findViewById(R.id.popuview_saysafe_addview2);

		sendSafeFamilyCheckBox = (CheckBox) mMenuView
				.findViewById(R.id.popuview_saysafe_checkbox_family);
		sendSafePartnerCheckBox = (CheckBox) mMenuView
				.findViewById(R.id.popuview_saysafe_checkbox_teamment);
		promptTextView = (TextView) mMenuView
				.findViewById(R.id.popuview_saysafe_textview_prompt);
		limitcountsaveTextView = (TextView) mMenuView
				.findViewById(R.id.popuview_saysafe_textview_savelimitstr);
		saveEditText = (EditText) mMenuView
				.findViewById(R.id.popuview_saysafe_edittext_save);
		calculateUtilSave = new CalculateUtil();
		calculateUtilSave.updateParams(limitcountsaveTextView, LIMIT_COUNT,
				saveEditText);
		diymsgRadioButton = (RadioButton) mMenuView
				.findViewById(R.id.popuview_saysafe_radiobutton_diymsg);
		myRadioGoup = (MyRadioGroup) mMenuView
				.findViewById(R.id.popuview_saysafe_myradiogroup);
		SharedPreferences sharedPreferences = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFETYMSG, Context.MODE_PRIVATE);

		safetymsg1RadioButton = (RadioButton) mMenuView
				.findViewById(R.id.popuview_saysafe_radiobutton_msg1);
		// A missing key returns null, and the radio button keeps the text from the layout.
		safetyMsg = sharedPreferences.getString("safetymsg1", null);
		if (safetyMsg != null) {

			safetymsg1RadioButton.setText(safetyMsg);
		}

		safetymsg2RadioButton = (RadioButton) mMenuView
				.findViewById(R.id.popuview_saysafe_radiobutton_msg2);
		safetyMsg = sharedPreferences.getString("safetymsg2", null);
		if (safetyMsg != null) {
			safetymsg2RadioButton.setText(safetyMsg);
		}
		safetymsg3RadioButton = (RadioButton) mMenuView
				.findViewById(R.id.popuview_saysafe_radiobutton_msg3);
		safetyMsg = sharedPreferences.getString("safetymsg3", null);
		if (safetyMsg != null) {
			safetymsg3RadioButton.setText(safetyMsg);
		}
		SharedPreferences isCheckedPreferences = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFEISCHECKED, Context.MODE_PRIVATE);
		// Restores the last selection: 0 shows the custom input view and checks the custom button;
		// 1–3 hide the input view and check that preset. Any other stored value checks nothing and
		// leaves the input view as laid out.
		isChecked = isCheckedPreferences.getInt("safetyischecked", 0);
		if (isChecked == 0) {
			inputView.setVisibility(View.VISIBLE);
			diymsgRadioButton.setChecked(true);
			inputEditText
					.setHint("自定义输入（不能多于19个字）");

		} else if (isChecked == 1) {
			inputView.setVisibility(View.GONE);
			safetymsg1RadioButton.setChecked(true);

		} else if (isChecked == 2) {
			inputView.setVisibility(View.GONE);
			safetymsg2RadioButton.setChecked(true);

		} else if (isChecked == 3) {
			inputView.setVisibility(View.GONE);
			safetymsg3RadioButton.setChecked(true);

		}

		// Maps the checked id to 0–3 and persists it at once, so the next popup opens with the
		// same choice; any id other than the three presets, including the custom button, maps to
		// 0.
		myRadioGoup
				.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(MyRadioGroup group,
							int checkedId) {
						if (safetymsg1RadioButton.getId() == checkedId) {
							withChecked = 1;
						} else if (safetymsg2RadioButton.getId() == checkedId) {
							withChecked = 2;
						} else if (safetymsg3RadioButton.getId() == checkedId) {
							withChecked = 3;
						} else {
							withChecked = 0;
						}
						saveRadioButtonisChecked(withChecked);
					}
				});
		// 保存
		saveSafetyMsgButton = (Button) mMenuView
				.findViewById(R.id.popuview_saysafe_button_save);
		saveSafetyMsgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The save text is measured in GBK bytes against LIMIT_COUNT, so the rule
					// matches the send check below.
					if (saveEditText.getText().toString().getBytes("GBK").length > LIMIT_COUNT) {
						Toast.makeText(context, "保存的发送内容不能超过19个字符",
								Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception e) 
				{
					Toast.makeText(context, "发送异常", Toast.LENGTH_SHORT)
							.show();
					CrashReport.postCatchedException(e);
					return;
				}
				// The same editTag picks the radio button here and the preference key in
				// saveSafeMsgContent, so the shown text and the stored text stay in step.
				if (editTag == 1) {
					safetymsg1RadioButton
							.setText(saveEditText.getText().toString());
				} else if (editTag == 2) {
					safetymsg2RadioButton
							.setText(saveEditText.getText().toString());
				} else if (editTag == 3) {
					safetymsg3RadioButton
							.setText(saveEditText.getText().toString());
				}
				saveSafeMsgContent(editTag);
				Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
				hideKeyboard();
				// Returns to the send layout after hiding the keyboard.
				showNottingView();

			}
		});

		safetymsg1ImageView = (ImageView) mMenuView
				.findViewById(R.id.popuview_saysafe_image_edit1);
		safetymsg1ImageView.setOnClickListener(this);
		safetymsg2ImageView = (ImageView) mMenuView
				.findViewById(R.id.popuview_saysafe_image_edit2);
		safetymsg2ImageView.setOnClickListener(this);
		safetymsg3ImageView = (ImageView) mMenuView
				.findViewById(R.id.popuview_saysafe_image_edit3);
		safetymsg3ImageView.setOnClickListener(this);

		sendSafetyMsgButton = (Button) mMenuView
				.findViewById(R.id.popuviw_saysafe_button_send);

		sendSafetyMsgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Contact lists come from getters on freshly built activity objects; a null list
				// and an empty list are treated alike below.
				List<FamilyDto> familyDtos = new ArrayList<FamilyDto>();
				SetfamilyContactActivity familyContactServer = new SetfamilyContactActivity();
				familyDtos = familyContactServer.getFamilyDto();

				List<PartnerDto> partnerDtos = new ArrayList<PartnerDto>();
				SetteammateContactActivity teammateContactServer = new SetteammateContactActivity();
				partnerDtos = teammateContactServer.getPartnerDto();

				// Checks run in order, and the first failure shows its toast and stops: at least
				// one box ticked, then family contacts present if that box is ticked, then
				// teammates present if that box is ticked.
				if (!sendSafeFamilyCheckBox.isChecked()
						&& !sendSafePartnerCheckBox.isChecked()) {
					Toast.makeText(context, "请选择发送至相关联系人",
							Toast.LENGTH_SHORT).show();
				} else if (sendSafeFamilyCheckBox.isChecked()
						&& (familyDtos == null || familyDtos.size() == 0)) {
					Toast.makeText(context, "家人信息为空，请先设置家人信息",
							Toast.LENGTH_SHORT).show();
				} else if (sendSafePartnerCheckBox.isChecked()
						&& (partnerDtos == null || partnerDtos.size() == 0)) {
					Toast.makeText(context, "队友信息为空，请先设置队友信息",
							Toast.LENGTH_SHORT).show();
				} else {
					// Copies the checked preset into inputEditText so one field always holds what
					// is sent; when the custom option is checked, the typed text is left as is.
					// Because of this copy, dismiss later stores the preset's text as the custom
					// content.
					if (safetymsg1RadioButton.isChecked()) {
						inputEditText.setText(safetymsg1RadioButton
								.getText().toString());
					} else if (safetymsg2RadioButton.isChecked()) {
						inputEditText.setText(safetymsg2RadioButton
								.getText().toString());
					} else if (safetymsg3RadioButton.isChecked()) {
						inputEditText.setText(safetymsg3RadioButton
								.getText().toString());
					}
					// The length check runs on the final text, after the copy, so an over-long
					// preset saved earlier is still rejected here.
					try {
						if (inputEditText.getText().toString()
								.getBytes("GBK").length > LIMIT_COUNT) {
							Toast.makeText(context, "发送内容不能超过19个字符！",
									Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (Exception e) {
						Toast.makeText(context, "发送异常", Toast.LENGTH_SHORT)
								.show();
						CrashReport.postCatchedException(e);
						return;
					}
					// An empty field, e.g. the custom option with nothing typed, is rejected with
					// a toast and the popup stays open.
					if (!inputEditText.getText().toString().equals("")) {
						UserMessage userMessage = new UserMessage();
						userMessage
								.setContent(inputEditText.getText().toString());
						userMessage.setMsgType(MsgType.MSG_SAFE);
						userMessage.setCreatedTime(CommonMethod.CalendarToString(
								Calendar.getInstance(), null));
						userMessage.setDataStatusType(DataStatusType.SENT);
						// Recipient flags are stored as 1 or 0 from the two checkboxes, so a
						// message can go to both groups at once.
						userMessage
								.setIsFamily(sendSafeFamilyCheckBox
										.isChecked() ? 1 : 0);
						userMessage
								.setIsPartner(sendSafePartnerCheckBox
										.isChecked() ? 1 : 0);
						// 确定IO类型
						userMessage.setIoType(IOType.OUT);
						// 赋值经纬度等信息
						userMessage.setLatitude(MainApp.getInstance().gpsLatitude);
						userMessage
								.setLongitude(MainApp.getInstance().gpsLongitude);
						userMessage.setAltitude(MainApp.getInstance().gpsAltitude);
						userMessage
								.setDirection(MainApp.getInstance().gpsDirection);
						userMessage.setSpeed(MainApp.getInstance().gpsSpeed);
						// The id comes from the app's auto-increase counter, and the same id is
						// passed to the sent-status timer below so its result can be matched to
						// this message.
						userMessage.setMsgId(MainApp.getInstance()
								.getAutoIncreaseMsgID());
						// The object returned by the DAO replaces the local one, and that saved
						// instance is what gets converted and sent.
						userMessage = UserMessageDao.getInstance()
								.saveUserMessage(userMessage);
						CardMessageDto cardMessageDto = BoxMethod
								.getInstance().castUserMessageToCardMessageDto(
										userMessage);
						BeidouHandler.getInstance().sendCardMessage(
								cardMessageDto);
						MainApp.getInstance().startSentStatusWaitSecTimer(
								userMessage.getMsgId());

						MainApp.getInstance().startNewSentWaitSecTimer();
						Toast.makeText(context, "正在发送", Toast.LENGTH_SHORT)
								.show();
						// This goes through the overridden dismiss, so the sent text is persisted
						// and the keyboard closed.
						dismiss();
					} else {
						Toast.makeText(context, "发送内容不能为空！",
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		// Choosing a preset shows the send layout, copies the preset text into the input field and
		// makes the input container unfocusable.
		safetymsg1RadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNottingView();
				inputEditText.setText(safetymsg1RadioButton.getText());
				settingInputEditText(false);

			}
		});
		safetymsg2RadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNottingView();
				inputEditText.setText(safetymsg2RadioButton.getText());

				settingInputEditText(false);

			}
		});
		safetymsg3RadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNottingView();
				inputEditText.setText(safetymsg3RadioButton.getText());
				settingInputEditText(false);

			}
		});
		// Choosing custom clears the field, shows the input layout, restores the hint, makes the
		// container focusable and raises the keyboard.
		diymsgRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputView();
				inputEditText.setText("");
				inputEditText.setHint("自定义输入（不能多于19个字）");
				settingInputEditText(true);
				showKeyboard();

			}
		});
		// 设置弹出窗口的View
		this.setContentView(mMenuView);
		// 设置弹出窗口的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗口的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable is needed for the edit texts to take typing; INPUT_METHOD_NEEDED with
		// ADJUST_PAN lets the keyboard open and pans the window so the panel is not covered.
		this.setFocusable(true);
		// 设置弹出窗口动画
		this.setAnimationStyle(R.style.PopupAniamtion1);
		this.setInputMethodMode(INPUT_METHOD_NEEDED);
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The top of the inner layout, in mMenuView coordinates, marks the panel edge; a
				// finger lifted above it, i.e. a smaller y, counts as outside.
				int height = mMenuView.findViewById(
						R.id.popuview_saysafe_layout_id).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the root view, including ones inside the
				// panel.
				return true;

			}
		});
	}

	/**
	 * Handles the three edit icons: the save field is made focusable first, the preset is loaded
	 * into it and checked, the choice is persisted explicitly, and the save view is shown. The
	 * keyboard is requested for any click, even an unmatched id.
	 */
	@Override
	public void onClick(View v) {
		settingsaveEditText(true);
		switch (v.getId()) {
		case R.id.popuview_saysafe_image_edit1:
			editTag = 1;
			saveEditText.setText(safetymsg1RadioButton.getText());
			safetymsg1RadioButton.setChecked(true);
			saveRadioButtonisChecked(editTag);
			showSaveView();

			break;
		case R.id.popuview_saysafe_image_edit2:
			editTag = 2;
			saveEditText.setText(safetymsg2RadioButton.getText());
			safetymsg2RadioButton.setChecked(true);
			saveRadioButtonisChecked(editTag);
			showSaveView();
			break;
		case R.id.popuview_saysafe_image_edit3:
			editTag = 3;
			saveEditText.setText(safetymsg3RadioButton.getText());
			safetymsg3RadioButton.setChecked(true);
			saveRadioButtonisChecked(editTag);
			showSaveView();
			break;
		default:
			break;
		}
		showKeyboard();
	}

	/**
	 * Requests focus on the input container and sets whether it can take focus; false is passed
	 * when a preset is chosen and true for custom input.
	 */
	private void settingInputEditText(boolean change) {
		inputView.requestFocus();
		inputView.setFocusable(change);
		inputView.setFocusableInTouchMode(change);
	}

	/**
	 * Same as settingInputEditText, but on the save field itself.
	 */
	private void settingsaveEditText(boolean change) {
		saveEditText.requestFocus();
		saveEditText.setFocusable(change);
		saveEditText.setFocusableInTouchMode(change);
	}

	/**
	 * Switches to edit mode: the send and input sections are hidden and the save sections shown,
	 * then the cursor moves to the end of the loaded text so typing appends.
	 */
	private void showSaveView() {
		promptTextView.setText("编辑快速回复:");
		sendView.setVisibility(View.GONE);
		inputView.setVisibility(View.GONE);
		addview2.setVisibility(View.VISIBLE);
		saveView.setVisibility(View.VISIBLE);
		CharSequence text = saveEditText.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	/**
	 * Custom-input mode shows the send and input sections and hides both save sections.
	 */
	private void showInputView() {
		promptTextView.setText("发送内容:");
		sendView.setVisibility(View.VISIBLE);
		inputView.setVisibility(View.VISIBLE);
		addview2.setVisibility(View.GONE);
		saveView.setVisibility(View.GONE);
	}

	/**
	 * Preset mode keeps only the send section visible.
	 */
	private void showNottingView() {
		sendView.setVisibility(View.VISIBLE);
		inputView.setVisibility(View.GONE);
		addview2.setVisibility(View.GONE);
		saveView.setVisibility(View.GONE);
	}

	/**
	 * The window token comes from inputEditText; both edit texts live in the same popup view, so
	 * this also closes a keyboard opened for the save field.
	 */
	public void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) inputEditText
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

	}

	/**
	 * Asks the input method for both fields, because the caller may have either the input or the
	 * save section showing.
	 */
	public void showKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) inputEditText
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(inputEditText, 0);
		inputMethodManager.showSoftInput(saveEditText, 0);
	}

	/**
	 * 保存内容
	 * 
	 * @param editTag
	 *            触发事件标识
	 */
	private void saveSafeMsgContent(int editTag) {
		SharedPreferences sharedPreferences = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFETYMSG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editTag == 1) {
			editor.putString("safetymsg1", saveEditText.getText().toString());
		} else if (editTag == 2) {
			editor.putString("safetymsg2", saveEditText.getText().toString());
		} else if (editTag == 3) {
			editor.putString("safetymsg3", saveEditText.getText().toString());
		}
		editor.commit();
	}
	
	/**
	 * Stores whatever inputEditText holds at dismiss time, which after a preset click or a send is
	 * that preset's text, and the constructor then shows it as custom text.
	 */
	private void setSafeInputContent() {
		SharedPreferences sharedPreferences = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFEINPUT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("SafeContent", inputEditText.getText().toString());
		editor.commit();
	}

	/**
	 * 保存选择状态
	 * 
	 * @param tag
	 *            触发事件标识
	 */
	private void saveRadioButtonisChecked(int tag) {
		SharedPreferences sharedPreferences = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFEISCHECKED, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (tag == 0) {
			editor.putInt("safetyischecked", tag);
		} else if (tag == 1) {
			editor.putInt("safetyischecked", tag);
		} else if (tag == 2) {
			editor.putInt("safetyischecked", tag);
		} else if (tag == 3) {
			editor.putInt("safetyischecked", tag);
		}
		editor.commit();
	}

	@Override
	public void dismiss() {
		setSafeInputContent();
		hideKeyboard();
		super.dismiss();
	}
}
