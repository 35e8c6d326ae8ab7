/*
 * Shows received and sent user messages as two swipeable pages, with the inbox first and the
 * outbox second, each a pull-refresh list backed by its own MsgAdapter. showContent reloads both
 * lists from UserMessageDao and shows an empty-box placeholder when a list has no rows; incoming
 * messages and fkxx records call it again. The boxType field follows the selected page and decides
 * which adapter the long-press menu and the clear button work on. Before a timed-out message is
 * resent, the box connection, signal and wait time held in MainApp are checked; the message then
 * goes to BeidouHandler and MainApp's timers are started.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.AgentListener;
import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.adapter.MsgAdapter;
import com.quaritix.constant.DataStatusType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.BeidouHandler;
import com.quaritix.util.BoxMethod;
import com.quaritix.view.PullRefreshListView;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.util.CommonMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 消息界面包含发件箱（OutUserMessage)和收件箱（InUserMessage)
 */

public class MessageActivity extends BaseActivity  implements View.OnClickListener,AgentListener{
    private ViewPager viewPager;
    private List<Map<String, Object>> data;
    private TextView sendBoxTextView;
    private TextView getBoxTextView;
    private final int[] STATE_TYPE_LOGO = {
            R.drawable.msg_send_succeed,  //0 成功
            R.drawable.msg_send_loading,  //1 正在发送
            R.drawable.msg_send_fail}; //2 失败


    View getMailBoxView;
    View sendMailBoxView;
    private PullRefreshListView listViewInMessage;

    private PullRefreshListView listViewOutMessage;

    private ViewGroup outmessageNull;
    private ViewGroup inmessageNull;
    private MsgAdapter inAdapter;
    private MsgAdapter outAdapter;
    private static final int MENU_DELETE = 1;
    private static final int MENU_OPENMAP = 2;
    private static final int MENU_RESEND = 3;
    /**
     * Set by MyOnPagerChangeListener when a page is selected, starting at 0 to match the pager's
     * first page; onCreateContextMenu, onContextItemSelected and the clear dialog read it to
     * choose between the inbox (0) and the outbox (1).
     */
    private int boxType = 0;//0:收件箱 1:发件箱

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    @Override
    protected void initViews() {
        sendBoxTextView = (TextView) findViewById(R.id.message_textview_sendmail_box);
        sendBoxTextView.setOnClickListener(this);
        getBoxTextView = (TextView) findViewById(R.id.message_textview_getmail_box);
        getBoxTextView.setOnClickListener(this);
        findViewById(R.id.message_button_clear).setOnClickListener(this);
        // The adapters must exist before initViewPager, because initInUserMessageBox and
        // initOutUserMessageBox attach them to their lists; in the reverse order the lists would
        // get null adapters.
        inAdapter = new MsgAdapter(this);
        outAdapter = new MsgAdapter(this);
        initViewPager();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void initDatas() {
    }


    @Override
    protected void showContent() {
        // Each refresh clears the app-wide new-message flag before the lists are reloaded.
        MainApp.getInstance().setHasNewMessage(false);
        // A non-empty inbox shows the list and hides the placeholder, and an empty one does the
        // reverse, so exactly one of the two is visible.
        List<UserMessage> userMessageList = UserMessageDao.getInstance().getInUserMessages();
        if(userMessageList.size()>0){
            listViewInMessage.setVisibility(View.VISIBLE);
            inmessageNull.setVisibility(View.GONE);
        }else{
            listViewInMessage.setVisibility(View.GONE);
            inmessageNull.setVisibility(View.VISIBLE);
        }
        inAdapter.setDatas(userMessageList);

        // The same local is reused for the outbox, which gets the same list-or-placeholder switch.
        userMessageList = UserMessageDao.getInstance().getOutUserMessages();
        if(userMessageList.size()>0){
            listViewOutMessage.setVisibility(View.VISIBLE);
            outmessageNull.setVisibility(View.GONE);
        }else{
            listViewOutMessage.setVisibility(View.GONE);
            outmessageNull.setVisibility(View.VISIBLE);
        }
        outAdapter.setDatas(userMessageList);
        // runOnUiThread runs the notify calls at once when already on the UI thread and otherwise
        // posts them there, so both adapters redraw with the data just set.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                inAdapter.notifyDataSetChanged();
                outAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A new user message reloads both boxes from the DAO rather than inserting just that one
     * message.
     */
    @Override
    public void onReceiveUserMessage(UserMessage userMessage) {
        showContent();
    }

    /**
     * A Beidou fkxx record reloads both boxes in the same way as a new message.
     */
    @Override
    public void onReceiveBeidouFkxx(CardFkxxDto cardFkxxDto) {
        showContent();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // menuInfo is an AdapterContextMenuInfo because the menu is registered on the two list
        // views in initInUserMessageBox and initOutUserMessageBox.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        UserMessage userMessage = null;
        // The list position is one ahead of the adapter index, so 1 is subtracted; for example, a
        // long press on list position 3 reads message 2 of the current box.
        if (boxType == 0) {
            userMessage = (UserMessage) inAdapter.getDatas().get(position - 1);
        } else {
            userMessage = (UserMessage) outAdapter.getDatas().get(position - 1);
        }
        // Resend is offered, as the first item, only for a message whose status is FAIL_TIMEOUT;
        // every message gets delete and view-location.
        if (userMessage.getDataStatusType() == DataStatusType.FAIL_TIMEOUT) {
            menu.add(0, MENU_RESEND, 0, "重新发送");
            menu.add(0, MENU_DELETE, 0, "删除消息");
            menu.add(0, MENU_OPENMAP, 0, "查看位置");
        } else {
            menu.add(0, MENU_DELETE, 0, "删除消息");
            menu.add(0, MENU_OPENMAP, 0, "查看位置");
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the same one-step shift as onCreateContextMenu, so position here is the adapter
        // index of the pressed row.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position - 1;
        MsgAdapter adapter = null;
        if (boxType == 0) {
            adapter = inAdapter;
        } else {
            adapter = outAdapter;
        }
        switch (item.getItemId()) {
            case MENU_DELETE:
                // Delete removes the row through the adapter and redraws the list.
                adapter.removeItem(position);
                adapter.notifyDataSetChanged();
                break;
            case MENU_OPENMAP:

                double longitude = adapter.getItem(position).getLongitude();

                double latitude = adapter.getItem(position).getLatitude();

                // A latitude and longitude of exactly 0 are treated as having no position, so a
                // toast is shown and no map is opened.
                if (longitude == 0 && latitude == 0) {
                    Toast.makeText(this, "当前位置不可用", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // The geo URI takes latitude first, then longitude, with a decimal point whatever the
                // phone's language. %f prints six decimals, e.g.
                // latitude 39.9 and longitude 116.4 give "geo:39.900000,116.400000?q=定位中".
                String uri = String.format(Locale.US, "geo:%f,%f?q=定位中", adapter.getItem(position).getLatitude(), longitude);
                System.out.println(uri);
                Uri mUri = Uri.parse(uri);
                Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                // startActivity throws when no installed app handles the geo URI; the exception is
                // caught and a toast says that no map app was found.
                try {
                    startActivity(mIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "没有找到可用的地图应用", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_RESEND:
                UserMessage userMessage = (UserMessage) adapter.getDatas().get(position);
                // resend returns false without changing the message when a check fails, and the
                // menu action then ends here.
                if (!resend(userMessage))
                    break;
                // On success the message, now marked SENT with a new created time, is removed at
                // its old index, added back through addData and saved through UserMessageDao, so
                // the stored copy has the new status; control then reaches default, which only
                // breaks.
                adapter.removeItem(position);
                adapter.addData(userMessage);
                UserMessageDao.getInstance().saveUserMessage(userMessage);
                adapter.notifyDataSetChanged();

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The checks run in a fixed order, and the first failing one shows its message and returns
     * false: no box connection, a total signal under 4, or a wait time still above 0.
     */
    private boolean resend(UserMessage userMessage) {
        if (!MainApp.getInstance().isBeidouConnectNormal) {
            showMsg("请先连接北斗盒子");
            return false;
        }
        // The three signal values are summed; for example, 1+1+1 gives 3 and is refused, while
        // 2+1+1 gives 4 and passes.
        int beidouSignal = MainApp.getInstance().beidouSignal1 + MainApp.getInstance().beidouSignal2 + MainApp.getInstance().beidouSignal3;

        if (beidouSignal < 4) {
            showMsg("北斗信号太弱，请移动北斗盒子");
            return false;
        }
        if (MainApp.getInstance().sentWaitSec > 0) {
            showMsg("请等待" + MainApp.getInstance().sentWaitSec + "秒");
            return false;
        }

        // The passed message is changed in place before it is sent, so the caller's object already
        // holds status SENT and the timestamp from CommonMethod.
        userMessage.setDataStatusType(DataStatusType.SENT);
        userMessage.setCreatedTime(CommonMethod.CalendarToString(null, null));
        // The message is converted to a CardMessageDto and passed to BeidouHandler; two MainApp
        // timers then start, the first keyed by the message id.
        CardMessageDto dto = BoxMethod.getInstance().castUserMessageToCardMessageDto(userMessage);
        BeidouHandler.getInstance().sendCardMessage(dto);
        MainApp.getInstance().startSentStatusWaitSecTimer(userMessage.getMsgId());//开启发送状态等待
        MainApp.getInstance().startNewSentWaitSecTimer();//开启剩余等待时间
        Toast.makeText(this, "正在发送", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * 初始化ViewPager
     */
    public void initViewPager() {
        // The page order here fixes the indices used elsewhere: page 0 is the inbox and page 1 the
        // outbox, matching boxType.
        views = new ArrayList<>();

        initInUserMessageBox();
        initOutUserMessageBox();
        views.add(getMailBoxView);
        views.add(sendMailBoxView);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new MyViewPageAdapter(views));
        viewPager.setCurrentItem(0);
        // A limit of 2 keeps both pages attached while swiping, so neither list is removed by the
        // adapter's destroyItem.
        viewPager.setOffscreenPageLimit(2);
        //ViewPager左右滑动监听
        viewPager.setOnPageChangeListener(new MyOnPagerChangeListener());

    }

    /**
     * Holds the two page views; initViewPager fills it and MyViewPageAdapter reads it by page
     * index.
     */
    List<View> views;

    /**
     * 初始化收件箱
     */
    public void initInUserMessageBox() {
        // Inflated with no parent; MyViewPageAdapter adds this view to the pager when the page is
        // instantiated.
        getMailBoxView = getActivity().getLayoutInflater().inflate(R.layout.usermessage_get_layout, null);
        inmessageNull = (ViewGroup) getMailBoxView.findViewById(R.id.usermessage_linearlayout_get_nomessage);

        listViewInMessage = (PullRefreshListView) getMailBoxView.findViewById(R.id.usermessage_in_messagae_listview);

        /**
         * 添加适配器
         */
        listViewInMessage.setAdapter(inAdapter);
        // Pulling to refresh does not reload any data: it ends the refresh state at once and
        // scrolls back to the first row.
        listViewInMessage.setonRefreshListener(new PullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listViewInMessage.onRefreshComplete();
                listViewInMessage.setSelection(0);
            }
        });
        // Registering the list makes a long press on a row open onCreateContextMenu.
        registerForContextMenu(listViewInMessage);
    }

    /**
     * 初始化发件箱
     */
    public void initOutUserMessageBox() {
        sendMailBoxView = getActivity().getLayoutInflater().inflate(R.layout.usermessage_send_layout, null);
        outmessageNull = (ViewGroup) sendMailBoxView.findViewById(R.id.usermessage_linearlayout_send_nomessage);

        listViewOutMessage = (PullRefreshListView) sendMailBoxView.findViewById(R.id.usermessage_out_message_listview);

        /**
         * 添加适配器
         */
        listViewOutMessage.setAdapter(outAdapter);
        listViewOutMessage.setonRefreshListener(new PullRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                listViewOutMessage.onRefreshComplete();
                listViewOutMessage.setSelection(0);
            }
        });
        registerForContextMenu(listViewOutMessage);
    }

    /**
     * 按钮监听
     */
    @Override
    public void onClick(View v) {
        // The two tab labels only move the pager; boxType and the tab colours change in
        // MyOnPagerChangeListener once the page is selected.
        switch (v.getId()) {
            case R.id.message_textview_getmail_box:
                viewPager.setCurrentItem(0);
                break;
            case R.id.message_textview_sendmail_box:
                viewPager.setCurrentItem(1);
                break;
            case R.id.message_button_clear:
                // After confirmation, all stored messages of the current box are deleted through
                // UserMessageDao and showContent reloads both lists, so the emptied box shows its
                // placeholder; cancel just closes the dialog.
                new AlertDialog.Builder(this).setMessage("确定清空消息列表?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (boxType == 0) {
                                    UserMessageDao.getInstance().deleteAllInUserMessage();
                                } else {
                                    UserMessageDao.getInstance().deleteAllOutUserMessage();
                                }
                                showContent();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            default:
                break;
        }

    }

    /**
     * PagerAdapter填充适配
     */
    class MyViewPageAdapter extends PagerAdapter {
        /**
         * Serves a fixed list of page views; the key object for each page is the view itself,
         * which is why isViewFromObject can compare by identity.
         */
        private List<View> listViews;

        MyViewPageAdapter(List<View> listViews) {
            this.listViews = listViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added for this position.
            container.removeView(listViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inserted at child index 0 of the container and returned as the page key.
            container.addView(listViews.get(position), 0);
            return listViews.get(position);
        }

        @Override
        public int getCount() {

            return listViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    //设置监听
    class MyOnPagerChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Only onPageSelected does any work; the two scroll callbacks are empty.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        //状态改变时改变TextView的颜色
        @Override
        public void onPageSelected(int position) {

            // Reads getCurrentItem instead of position; both give the selected page.
            if (viewPager.getCurrentItem() == 0) {
                // boxType becomes 0, the inbox tab gets black text on email_left_bg and the outbox
                // tab gets white text on email_right_bar_up; the else branch swaps the two styles
                // and sets boxType to 1.
                boxType = 0;
                getBoxTextView.setTextColor(getResources().getColor(R.color.black));
                getBoxTextView.setBackgroundResource(R.drawable.email_left_bg);
                sendBoxTextView.setTextColor(getResources().getColor(android.R.color.white));
                sendBoxTextView.setBackgroundResource(R.drawable.email_right_bar_up);
            } else {
                boxType = 1;
                getBoxTextView.setTextColor(getResources().getColor(android.R.color.white));
                getBoxTextView.setBackgroundResource(R.drawable.email_left_bar_up);
                sendBoxTextView.setTextColor(getResources().getColor(R.color.black));
                sendBoxTextView.setBackgroundResource(R.drawable.email_right_bg);

            }
        }
    }
}
