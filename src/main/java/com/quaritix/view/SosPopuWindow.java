/*
 * A slide-up panel for choosing and sending an SOS text to family contacts, teammate contacts or
 * both. Three preset messages and a custom-input choice share one MyRadioGroup. The pencil icons
 * beside the presets open a save view where a preset can be rewritten. Three SharedPreferences
 * files hold the last custom text, the preset texts and the selected choice; the constructor reads
 * them, and the listeners, save button and dismiss write them back. Sending checks the recipients
 * and the text, stores a UserMessage through UserMessageDao, converts it with BoxMethod, hands it
 * to BeidouHandler and starts MainApp's wait timers.
 */
package com.quaritix.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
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

/**
 * A PopupWindow that is also the click listener for the three edit icons; every view lookup, state
 * restore and listener is set up in the constructor.
 */
public class SosPopuWindow extends PopupWindow implements View.OnClickListener
{

    /**
     * Root of the inflated panel layout; its touch listener dismisses the window when a release
     * lands above the panel body.
     */
    private View mMenuView;
    /**
     * The send section, the custom input section and the save section are switched by
     * showSaveView, showInputView and showNottingView.
     */
    private ViewGroup sendView;
    private ViewGroup inputView;
    private ViewGroup saveView;
    /**
     * Shown and hidden together with saveView, so the save layout's extra rows appear only while a
     * preset is being edited.
     */
    private View addview2;
    private CheckBox sendFamilySOSCheckBox;
    private CheckBox sendPartnerSOSCheckBox;
    /**
     * Counter for the custom input field, kept current by calculateUtilInput.
     */
    public TextView limitcountinputTextView;
    private EditText inputEditText;

    public TextView promptTextView;

    public TextView limitcountsaveTextView;
    private EditText saveEditText;

    private RadioButton diymsgRadioButton;
    private MyRadioGroup myRadioGoup;

    private RadioButton sosmsg1RadioButton;
    private RadioButton sosmsg2RadioButton;
    private RadioButton sosmsg3RadioButton;

    public Button savesosMsgButton;
    public Button sendSosMsgButton;
    private Context context;

    private ImageView sosmsg1ImageView;
    private ImageView sosmsg2ImageView;
    private ImageView sosmsg3ImageView;

    // 限制发送信息至最大19个字符
    private static final int LIMIT_COUNT = 38;
    /**
     * Separate preference files for the custom text ("SOSContent"), the preset texts ("sosmsg1" to
     * "sosmsg3") and the selected choice ("sosischecked").
     */
    private static final String SHAREDPREFERENCES_SOSINPUT = "sos_input";
    private static final String SHAREDPREFERENCES_SOSMSG = "sos_msg";
    private static final String SHAREDPREFERENCES_SOSISCHECKED = "sosis_checked";
    /**
     * Also serves as the default for "SOSContent", so reading back this exact string means no
     * custom text has been stored.
     */
    private static String strHint = "自定义输入（不能多于19个字）";

    /**
     * Choice code from the radio group listener: 1 to 3 for the presets and 0 for anything else,
     * which includes the custom button; it is persisted as "sosischecked".
     */
    private int withChecked;
    /**
     * The preset (1 to 3) open in the save view, set by onClick. It stays 0 until an edit icon is
     * clicked, and with 0 the save button changes no button text and commits an empty edit.
     */
    private int editTag;

    /**
     * Builds the panel in a fixed order: look up the views, restore text and selection from
     * preferences, attach listeners, then configure the window itself.
     */
    public SosPopuWindow(Activity context, View.OnClickListener itemOnClick)
    {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.popupwindow_send_sos_panel, null);

        // 输入信息含有限制字符数
        limitcountinputTextView = (TextView) mMenuView
                .findViewById(R.id.popuview_saysos_textview_limitstr);
        
        // 输入框输入内容
        inputEditText = (EditText) mMenuView
                .findViewById(R.id.popuview_saysos_edittext_input);
        // Restores the last custom text. If the stored value is missing or equal to the hint, it
        // is set as a hint, so the field stays empty and its length check still sees "".
        SharedPreferences sp = MainApp.getInstance().getSharedPreferences(
                SHAREDPREFERENCES_SOSINPUT, Context.MODE_PRIVATE);
        hasContent = sp.getString("SOSContent", strHint);
        if (hasContent.equals(strHint))
        {
            inputEditText.setHint(hasContent);
        }
        else
        {
            inputEditText.setText(hasContent);
        }
        // Binds the counter view, the byte limit and the field so the remaining count follows
        // typing; a second instance does the same for the save field.
        calculateUtilInput = new CalculateUtil(); // 实现时时计算字数
        calculateUtilInput.updateParams(limitcountinputTextView, LIMIT_COUNT,
                inputEditText);

        sendView = (ViewGroup) mMenuView
                .findViewById(R.id.popuview_saysos_layout_snedmsgview);
        inputView = (ViewGroup) mMenuView
                .findViewById(R.id.popuview_saysos_layout_inputview);
        saveView = (ViewGroup) mMenuView
                .findViewById(R.id.popuview_saysos_layout_saveview);

        // 布局中虚声明addview2，用来控制保存界面条目的显示
        addview2 = mMenuView.findViewById(R.id.popuview_saysos_addview2);

        sendFamilySOSCheckBox = (CheckBox) mMenuView
                .findViewById(R.id.popuview_saysos_checkbox_family);
        sendPartnerSOSCheckBox = (CheckBox) mMenuView
                .findViewById(R.id.popuview_saysos_checkbox_partner);

        promptTextView = (TextView) mMenuView
                .findViewById(R.id.popuview_saysos_textview_prompt);

        // 编辑信息含有限制字符数
        limitcountsaveTextView = (TextView) mMenuView
                .findViewById(R.id.popuview_saysos_textview_savelimitstr);
        saveEditText = (EditText) mMenuView
                .findViewById(R.id.popuview_saysos_edittext_save);
        calculateUtilSave = new CalculateUtil(); // 实现时时计算字数
        calculateUtilSave.updateParams(limitcountsaveTextView, LIMIT_COUNT,
                saveEditText);

        // 自定义信息编辑
        diymsgRadioButton = (RadioButton) mMenuView
                .findViewById(R.id.popuview_saysos_radiobutton_diymsg);

        // The group holds the custom button and the three presets; its change listener further
        // down persists every new selection.
        myRadioGoup = (MyRadioGroup) mMenuView
                .findViewById(R.id.popuview_saysos_myradiogroup);
        // 获取存储在本地的SOS 消息
        SharedPreferences sp1 = MainApp.getInstance().getSharedPreferences(
                SHAREDPREFERENCES_SOSMSG, Context.MODE_PRIVATE);

        // Each preset keeps its layout text unless a saved string exists under its key.
        sosmsg1RadioButton = (RadioButton) mMenuView
                .findViewById(R.id.popuview_saysos_radiobutton_msg1);
        sosMsg = sp1.getString("sosmsg1", null);
        if (sosMsg != null)
        {
            sosmsg1RadioButton.setText(sosMsg);
        }

        sosmsg2RadioButton = (RadioButton) mMenuView
                .findViewById(R.id.popuview_saysos_radiobutton_msg2);
        sosMsg = sp1.getString("sosmsg2", null);
        if (sosMsg != null)
        {
            sosmsg2RadioButton.setText(sosMsg);
        }

        sosmsg3RadioButton = (RadioButton) mMenuView
                .findViewById(R.id.popuview_saysos_radiobutton_msg3);
        sosMsg = sp1.getString("sosmsg3", null);
        if (sosMsg != null)
        {
            sosmsg3RadioButton.setText(sosMsg);
        }
        // 查看信息是否为选中部分
        SharedPreferences sp2 = MainApp.getInstance().getSharedPreferences(
                SHAREDPREFERENCES_SOSISCHECKED, Context.MODE_PRIVATE);
        // Restores the choice. With 0 or no stored value, the input section is shown and custom is
        // checked; with 1 to 3, the input section is hidden and that preset is checked. Any other
        // value leaves nothing checked.
        isChecked = sp2.getInt("sosischecked", 0);
        if (isChecked == 0)
        {
            inputView.setVisibility(View.VISIBLE);
            diymsgRadioButton.setChecked(true);
            inputEditText.setHint("自定义输入（不能多于19个字）");
        }
        else if (isChecked == 1)
        {
            inputView.setVisibility(View.GONE);
            sosmsg1RadioButton.setChecked(true);
        }
        else if (isChecked == 2)
        {
            inputView.setVisibility(View.GONE);
            sosmsg2RadioButton.setChecked(true);
        }
        else if (isChecked == 3)
        {
            inputView.setVisibility(View.GONE);
            sosmsg3RadioButton.setChecked(true);
        }

        // Maps the checked id to a choice code and saves it right away, so reopening the panel
        // selects the same choice.
        myRadioGoup
                .setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(MyRadioGroup group, int checkedId)
                    {
                        if (sosmsg1RadioButton.getId() == checkedId)
                        {
                            withChecked = 1;
                        }
                        else if (sosmsg2RadioButton.getId() == checkedId)
                        {
                            withChecked = 2;
                        }
                        else if (sosmsg3RadioButton.getId() == checkedId)
                        {
                            withChecked = 3;
                        }
                        else
                        {
                            withChecked = 0;
                        }
                        saveRadioButtonisChecked(withChecked);
                    }

                });

        savesosMsgButton = (Button) mMenuView
                .findViewById(R.id.popuview_saysos_button_save);
        // Save flow: check the byte length, copy the text onto the edited preset, persist it, hide
        // the keyboard and return to the send layout.
        savesosMsgButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                try
                {
                    // The limit counts GBK bytes. A Chinese character takes 2 bytes and an ASCII
                    // letter takes 1, so 38 bytes allows 19 Chinese characters or 38 letters. For
                    // example, a 20-character Chinese text is 40 bytes and is rejected.
                    int len = saveEditText.getText().toString().getBytes("GBK").length;
                    if (len > LIMIT_COUNT)
                    {
                        Toast.makeText(context, "保存的发送内容不能超过19个字符",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                catch (Exception e)
                {
                    // A failure while encoding aborts the save with a toast and reports the
                    // exception to CrashReport.
                    Toast.makeText(context, "发送异常", Toast.LENGTH_SHORT).show();
                    CrashReport.postCatchedException(e);
                    return;
                }

                // Only the button picked by editTag gets the new text, so the visible preset
                // matches what saveSOSMsgContent writes next.
                if (editTag == 1)
                {
                    sosmsg1RadioButton.setText(saveEditText.getText()
                            .toString());
                }
                else if (editTag == 2)
                {
                    sosmsg2RadioButton.setText(saveEditText.getText()
                            .toString());
                }
                else if (editTag == 3)
                {
                    sosmsg3RadioButton.setText(saveEditText.getText()
                            .toString());
                }
                saveSOSMsgContent(editTag); // 保存编辑内容到本地
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                hideKeyboard();
                // Hides the save section and shows the send section again; the input section stays
                // hidden because a preset is now checked.
                showNottingView();
            }

        });

        // All three icons route to this class's onClick, which tells them apart by view id.
        sosmsg1ImageView = (ImageView) mMenuView
                .findViewById(R.id.popuview_saysos_image_edit1);
        sosmsg1ImageView.setOnClickListener(this);
        sosmsg2ImageView = (ImageView) mMenuView
                .findViewById(R.id.popuview_saysos_image_edit2);
        sosmsg2ImageView.setOnClickListener(this);
        sosmsg3ImageView = (ImageView) mMenuView
                .findViewById(R.id.popuview_saysos_image_edit3);
        sosmsg3ImageView.setOnClickListener(this);

        sendSosMsgButton = (Button) mMenuView
                .findViewById(R.id.popuview_saysos_button_send);
        // Send flow: recipients, then the preset text, then length, then emptiness; only if every
        // check passes is the message stored and sent.
        sendSosMsgButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {

                // The contact lists come from newly constructed activity objects. If a ticked
                // group's list is null or empty, the send stops.
                List<FamilyDto> familyDtos = new ArrayList<FamilyDto>();
                SetfamilyContactActivity setfamilyContactActivity = new SetfamilyContactActivity();
                familyDtos = setfamilyContactActivity.getFamilyDto();
                List<PartnerDto> partnerDtos = new ArrayList<PartnerDto>();
                SetteammateContactActivity settingmateContactActivity = new SetteammateContactActivity();
                partnerDtos = settingmateContactActivity.getPartnerDto();

                // At least one of the two recipient groups must be ticked.
                if (!sendFamilySOSCheckBox.isChecked() && !sendPartnerSOSCheckBox.isChecked())
                {
                    Toast.makeText(context, "请选择发送至相关联系人", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (sendFamilySOSCheckBox.isChecked() && (familyDtos == null || familyDtos.size() == 0))
                {
                    Toast.makeText(context, "家人信息为空，请先设置家人信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (sendPartnerSOSCheckBox.isChecked() && (partnerDtos == null || partnerDtos.size() == 0))
                {
                    Toast.makeText(context, "队友信息为空，请先设置队友信息", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 判断是确认哪个RadioButton按下
                if (sosmsg1RadioButton.isChecked())
                {
                    // A checked preset overwrites the input field with its text, so the checks and
                    // the message below use that text. When custom is checked, the typed text is
                    // used unchanged. Because dismiss later stores this field, a sent preset also
                    // becomes the stored "SOSContent".
                    inputEditText.setText(sosmsg1RadioButton.getText()
                            .toString());
                }
                else if (sosmsg2RadioButton.isChecked())
                {
                    inputEditText.setText(sosmsg2RadioButton.getText()
                            .toString());
                }
                else if (sosmsg3RadioButton.isChecked())
                {
                    inputEditText.setText(sosmsg3RadioButton.getText()
                            .toString());
                }

                try
                {
                    // Same GBK byte rule as the save button, with the same abort-and-report path
                    // on encoding failure.
                    int len = inputEditText.getText().toString().getBytes("GBK").length;
                    if (len > LIMIT_COUNT)
                    {
                        Toast.makeText(context, "发送内容不能超过19个字符！", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(context, "发送异常", Toast.LENGTH_SHORT).show();
                    CrashReport.postCatchedException(e);
                    return;
                }

                // Runs after the length check, so an empty custom field reaches this point as 0
                // bytes and is refused here.
                if (inputEditText.getText().toString().equals(""))
                {
                    Toast.makeText(context, "发送内容不能为空！", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // 根据设置发送自定义信息，同时也要在数据库中加入这个消息记录

                UserMessage msg = new UserMessage();

                // The outgoing record carries the SOS type, the current time, SENT status, 1/0
                // flags for each recipient group, OUT direction, the last GPS fix held by MainApp,
                // and a new id from getAutoIncreaseMsgID.
                msg.setContent(inputEditText.getText().toString());
                msg.setMsgType(MsgType.MSG_SOS);
                msg.setCreatedTime(CommonMethod.CalendarToString(
                        Calendar.getInstance(), null));
                msg.setDataStatusType(DataStatusType.SENT);
                msg.setIsFamily(sendFamilySOSCheckBox.isChecked() ? 1 : 0);
                msg.setIsPartner(sendPartnerSOSCheckBox.isChecked() ? 1 : 0);
                msg.setIoType(IOType.OUT);
                msg.setLatitude(MainApp.getInstance().gpsLatitude);
                msg.setLongitude(MainApp.getInstance().gpsLongitude);
                msg.setAltitude(MainApp.getInstance().gpsAltitude);
                msg.setDirection(MainApp.getInstance().gpsDirection);
                msg.setSpeed(MainApp.getInstance().gpsSpeed);
                msg.setMsgId(MainApp.getInstance().getAutoIncreaseMsgID());

                // The object returned by the DAO replaces msg, so the conversion and the timer
                // below use the stored record.
                msg = UserMessageDao.getInstance().saveUserMessage(msg);

                // Converts the record into the CardMessageDto form that
                // BeidouHandler.sendCardMessage takes.
                CardMessageDto sdkCardMessageDto = BoxMethod.getInstance()
                        .castUserMessageToCardMessageDto(msg);

                BeidouHandler.getInstance().sendCardMessage(sdkCardMessageDto);

                // 启动发送状态等待计时
                MainApp.getInstance().startSentStatusWaitSecTimer(
                        msg.getMsgId());
                // The wait timers start only after the hand-off; the status timer is keyed by this
                // message's id.
                MainApp.getInstance().startNewSentWaitSecTimer();

                Toast.makeText(context, "正在发送", Toast.LENGTH_SHORT).show();
                // Goes through the overridden dismiss, which also stores the input field and hides
                // the keyboard.
                dismiss();
            }

        });
        // 监听EditText输入事件
        inputEditText.setOnKeyListener(new View.OnKeyListener()
        {
            // Returns false for every key, so typing gets the field's normal handling.
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                return false;
            }
        });

        // 监听sosmsg1RadioButton的按键

        sosmsg1RadioButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // A preset click hides the input and save sections, puts the preset text in the
                // input field and turns off focus on the input section; the other two presets do
                // the same.
                showNottingView();
                inputEditText.setText(sosmsg1RadioButton.getText());
                settingInputEditText(false);

            }
        });
        sosmsg2RadioButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                showNottingView();
                inputEditText.setText(sosmsg2RadioButton.getText());
                settingInputEditText(false);
            }
        });
        sosmsg3RadioButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showNottingView();
                inputEditText.setText(sosmsg3RadioButton.getText());
                settingInputEditText(false);

            }
        });
        diymsgRadioButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The custom click clears the field, brings back the hint, shows the input
                // section, re-enables focus and opens the keyboard.
                showInputView();
                inputEditText.setText("");
                inputEditText.setHint("自定义输入（不能多于19个字）");
                settingInputEditText(true);
                showKeyboard();
            }
        });

        // 设置部件
        this.setContentView(mMenuView);
        // Full width and content height. Being focusable lets the edit fields take keyboard input,
        // and the input-method settings below pan the panel so the keyboard does not cover it.
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAniamtion1);

        // Translucent black background with alpha 0xb0, about 69 percent opaque.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setInputMethodMode(INPUT_METHOD_NEEDED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.setBackgroundDrawable(dw);

        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener()
        {

            public boolean onTouch(View v, MotionEvent event)
            {

                // The panel body's top edge, measured inside mMenuView. On ACTION_UP, any y above
                // it dismisses: with the top at 600 px, a release at y=300 closes the window and
                // one at y=700 does not. Every touch is consumed.
                int height = mMenuView.findViewById(
                        R.id.popuview_saysos_layout_id).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (y < height)
                    {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }

    /**
     * Turns on the save field's focus first. For each icon, it then records editTag, copies that
     * preset's text, checks and persists that preset, and shows the save view. The keyboard is
     * requested for any id, including the default case.
     */
    public void onClick(View v)
    {
        // 允许编辑EditText内容
        settingsaveEditText(true);

        switch (v.getId())
        {
            case R.id.popuview_saysos_image_edit1:
                editTag = 1;
                saveEditText.setText(sosmsg1RadioButton.getText());
                sosmsg1RadioButton.setChecked(true);
                saveRadioButtonisChecked(editTag);
                showSaveView();
                break;
            case R.id.popuview_saysos_image_edit2:
                editTag = 2;
                saveEditText.setText(sosmsg2RadioButton.getText());
                sosmsg2RadioButton.setChecked(true);
                saveRadioButtonisChecked(editTag);
                showSaveView();
                break;
            case R.id.popuview_saysos_image_edit3:
                editTag = 3;
                saveEditText.setText(sosmsg3RadioButton.getText());
                sosmsg3RadioButton.setChecked(true);
                saveRadioButtonisChecked(editTag);
                showSaveView();
                break;

            default:
                break;
        }
        showKeyboard();
    }

    /**
     * @param change 禁止/允许EditText编辑
     */
    private void settingInputEditText(boolean change)
    {
        // Requests focus on the input section container before applying the focusable flag.
        inputView.requestFocus();
        inputView.setFocusable(change);
        inputView.setFocusableInTouchMode(change);
    }

    private void settingsaveEditText(boolean change)
    {
        // The same focus handling, applied to the save field itself.
        saveEditText.requestFocus();
        saveEditText.setFocusable(change);
        saveEditText.setFocusableInTouchMode(change);
    }

    /**
     * Hides the send and input sections, shows the save section with addview2, and sets the prompt
     * to the edit label.
     */
    private void showSaveView()
    {
        promptTextView.setText("编辑快速回复:");
        sendView.setVisibility(View.GONE);
        inputView.setVisibility(View.GONE);

        addview2.setVisibility(View.VISIBLE);
        saveView.setVisibility(View.VISIBLE);

        // 使光标移动到最后
        CharSequence text = saveEditText.getText();
        // EditText text is normally Editable, and therefore Spannable, so the cursor is placed
        // after the last character.
        if (text instanceof Spannable)
        {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    /**
     * The custom-input layout shows the send and input sections, hides the save section and sets
     * the prompt to the send label.
     */
    private void showInputView()
    {
        promptTextView.setText("发送内容:");
        sendView.setVisibility(View.VISIBLE);
        inputView.setVisibility(View.VISIBLE);

        addview2.setVisibility(View.GONE);
        saveView.setVisibility(View.GONE);

    }

    /**
     * Shows only the send section and leaves promptTextView holding whatever label was set before.
     */
    private void showNottingView()
    {
        sendView.setVisibility(View.VISIBLE);
        inputView.setVisibility(View.GONE);

        addview2.setVisibility(View.GONE);
        saveView.setVisibility(View.GONE);

    }

    // 隐藏软键盘
    public void hideKeyboard()
    {
        // Uses the input field's window token; the save field sits in the same popup window, so
        // this also covers it.
        InputMethodManager imm = (InputMethodManager) inputEditText
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // 打开软键盘
    public void showKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) inputEditText
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the keyboard on both fields because either one may hold focus at this point.
        imm.showSoftInput(inputEditText, 0);
        imm.showSoftInput(saveEditText, 0);
    }

    // 设置编辑内容并保存到本地
    private void saveSOSMsgContent(int editTag)
    {
        // Writes only the key matching editTag 1 to 3; any other value commits no change.
        SharedPreferences sp1 = MainApp.getInstance().getSharedPreferences(
                SHAREDPREFERENCES_SOSMSG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp1.edit();
        if (editTag == 1)
        {
            editor.putString("sosmsg1", saveEditText.getText().toString());
        }
        else if (editTag == 2)
        {
            editor.putString("sosmsg2", saveEditText.getText().toString());
        }
        else if (editTag == 3)
        {
            editor.putString("sosmsg3", saveEditText.getText().toString());
        }
        editor.commit();
    }

    /**
     * Stores the input field's current text, which may be a copied preset; it is called only from
     * dismiss, and the constructor reads it back as "SOSContent".
     */
    private void setSOSInputContent()
    {
        SharedPreferences sp = MainApp.getInstance().getSharedPreferences(
                SHAREDPREFERENCES_SOSINPUT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("SOSContent", inputEditText.getText().toString());
        editor.commit();
    }

    // 保存编辑状态，存到本地
    private void saveRadioButtonisChecked(int withChecked)
    {
        // Persists codes 0 to 3; any other value commits without writing, so the previous choice
        // is kept.
        SharedPreferences sp = MainApp.getInstance().getSharedPreferences(
                SHAREDPREFERENCES_SOSISCHECKED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (withChecked == 0)
        {
            editor.putInt("sosischecked", withChecked);
        }
        else if (withChecked == 1)
        {
            editor.putInt("sosischecked", withChecked);
        }
        else if (withChecked == 2)
        {
            editor.putInt("sosischecked", withChecked);
        }
        else if (withChecked == 3)
        {
            editor.putInt("sosischecked", withChecked);
        }
        editor.commit();
    }

    /**
     * Stores the input text and hides the keyboard before super.dismiss(), while the fields still
     * belong to the shown window.
     */
    public void dismiss()
    {
        // 退出时保存本次编辑的内容
        setSOSInputContent();
        // 关闭时隐藏软件盘
        hideKeyboard();
        super.dismiss();
    }

    /**
     * These three are scratch values used only while the constructor restores state from
     * preferences.
     */
    String hasContent;
    String sosMsg;
    int isChecked;

    // 计算字数
    private CalculateUtil calculateUtilInput;
    /**
     * Held as fields so both character counters stay bound to their edit fields for the life of
     * the window.
     */
    private CalculateUtil calculateUtilSave;
}
