/*
 * A full-screen popup that counts down and then sends a location message. The constructor starts
 * the animation and schedules the first tick after one second. Each tick lowers count through
 * getCount and shows the new value, and while it stays above zero schedules another tick. At zero
 * it builds an outgoing location UserMessage from the GPS fields in MainApp, saves it, sends it
 * through BeidouHandler, starts both wait timers, shows a toast and closes. dismiss sets count to
 * -1, which stops a pending tick from sending.
 */
package com.quaritix.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.BeidouHandler;
import com.quaritix.util.BoxMethod;
import com.valledex.dto.CardMessageDto;
import com.valledex.util.CommonMethod;

import java.util.Calendar;

public class CountdownPopuWindow extends PopupWindow {
    private View mMenuView;
    private TextView countdownMumTextView;
    Animation animation;
    /**
     * Starting at 2, the ticks show "1" and then "0", so the message is sent about two seconds
     * after construction.
     */
    private int count = 2;
    /**
     * Created without a Looper, so messages run on the thread that constructs the popup.
     */
    Handler countDownhander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    countdownMumTextView.setText("" + getCount());
                    // If the popup was dismissed early, count is already -1. The pending tick
                    // lowers it to -2 and matches neither branch, so nothing is sent or
                    // rescheduled.
                    if (count > 0) {
                        countDownhander.sendEmptyMessageDelayed(0, 1000);
                        anim();
                    } else if (count == 0) {
                        UserMessage userMessage = new UserMessage();
                        userMessage.setMsgType(MsgType.MSG_LOCATION);
                        userMessage.setCreatedTime(CommonMethod.CalendarToString(Calendar.getInstance(), null));
                        userMessage.setDataStatusType(DataStatusType.SENT);
                        userMessage.setIoType(IOType.OUT);
                        userMessage.setContent("");
                        userMessage.setLatitude(MainApp.getInstance().gpsLatitude);
                        userMessage.setLongitude(MainApp.getInstance().gpsLongitude);
                        userMessage.setAltitude(MainApp.getInstance().gpsAltitude);
                        userMessage.setDirection(MainApp.getInstance().gpsDirection);
                        userMessage.setSpeed(MainApp.getInstance().gpsSpeed);
                        userMessage.setMsgId(MainApp.getInstance().getAutoIncreaseMsgID());
                        // The object returned by the DAO replaces the local one, so the conversion
                        // and the timers below use what saveUserMessage gave back.
                        userMessage = UserMessageDao.getInstance().saveUserMessage(userMessage);

                        CardMessageDto cardMessageDto = BoxMethod.getInstance().castUserMessageToCardMessageDto(userMessage);
                        BeidouHandler.getInstance().sendCardMessage(cardMessageDto);
                        // The message id set above links this timer to the sent message.
                        MainApp.getInstance().startSentStatusWaitSecTimer(userMessage.getMsgId());
                        MainApp.getInstance().startNewSentWaitSecTimer();
                        Toast.makeText(MainApp.getInstance(), "正在获取队友位置", Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Pre-decrement, so the method returns the new value: a count of 2 returns 1.
     */
    private int getCount() {
        return --count;
    }

    public CountdownPopuWindow(Activity context, View.OnClickListener itemOnClick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.popupwindow_count_down_panel, null);
        countdownMumTextView = (TextView) mMenuView.findViewById(R.id.popuview_countdown_textview_num);

        animation = AnimationUtils.loadAnimation(context, R.anim.anim_dlog);
        countdownMumTextView.startAnimation(animation);
        // First tick one second after construction. Later ticks are scheduled by the handler
        // itself.
        countDownhander.sendEmptyMessageDelayed(0, 1000);


        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.PopupCountdownAnimation);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        // 设置输入法模式
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The inner layout's top edge: a touch released above it closes the popup.
                int height = mMenuView.findViewById(R.id.popuview_countdown_layout_id).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                } else {
                    // count is below zero only after dismiss has run.
                    if (count < 0) {
                        dismiss();
                    }
                }
                // Every touch is consumed, so none reach the views underneath.
                return true;
            }
        });

    }

    private void anim() {
        countdownMumTextView.startAnimation(animation);
    }

    @Override
    public void dismiss() {
        // Setting count to -1 makes any tick still queued do nothing, because it matches neither
        // branch in the handler.
        count = -1;
        super.dismiss();
    }
}
