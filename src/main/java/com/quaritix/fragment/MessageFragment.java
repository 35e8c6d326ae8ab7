/*
 * A Beidou-box message screen that shows either the inbox or the outbox in one pull-to-refresh
 * list by swapping between two MessageBoxAdapter instances, with boxType choosing which one is
 * live. showContent reloads both lists from UserMessageDao and toggles the empty-box view, and it
 * also runs whenever the AgentListener callback reports a new user message. A long press puts the
 * current adapter into selection mode (isVisible), which the cancel and delete buttons leave
 * again. A plain tap opens a per-message dialog to delete, open the stored position in a map app,
 * or resend a timed-out message through BeidouHandler.
 */
package com.quaritix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.adapter.MessageBoxAdapter;
import com.quaritix.constant.DataStatusType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.AgentListener;
import com.quaritix.service.BeidouHandler;
import com.quaritix.util.BoxMethod;
import com.quaritix.view.MyTextViewCell;
import com.quaritix.view.PullRefreshListView;
import com.valledex.dto.CardMessageDto;
import com.valledex.util.CommonMethod;

import java.util.List;
import java.util.Locale;

public class MessageFragment extends BaseFragment implements View.OnClickListener,
		AgentListener {
	private TextView sendBoxTextView, getBoxTextView;
	public ViewGroup deletepromptLayoput, canclebtnLayout;
	private ImageView deletebtnImageView;
	private Button clearButton;
	private TextView deletepromptTextView;
	private MessageBoxAdapter inAdapter;
	private MessageBoxAdapter outAdapter;
	/**
	 * Every branch that picks inAdapter or outAdapter, a DAO list or a clear target reads this
	 * value, and only the two box tab clicks change it.
	 */
	private int boxType = 0; //0是收件箱,1是发件箱
	/**
	 * True while the list is in multi-select mode: a long press sets it, onResume and the tab
	 * clicks clear it, and the cancel and delete buttons flip it.
	 */
	private boolean isVisible = false;
	private PullRefreshListView listViewMessage;
	private ViewGroup messageNllViewGroup;
	private TextView messageNullTextView;
	/**
	 * Never reassigned in this class, so onBackPressed always returns false.
	 */
	private boolean hadIntercept = true;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_message;
	}

	@Override
	protected void InitDatas() {
	}

	@Override
	protected void InitViews() {
		sendBoxTextView = (TextView) rootView
				.findViewById(R.id.message_textview_sendmail_box);
		sendBoxTextView.setOnClickListener(this);
		getBoxTextView = (TextView) rootView
				.findViewById(R.id.message_textview_getmail_box);
		getBoxTextView.setOnClickListener(this);

		deletepromptLayoput = (ViewGroup) rootView
				.findViewById(R.id.message_layout_delete_prompt);
		canclebtnLayout = (ViewGroup) rootView
				.findViewById(R.id.message_layout_canclebtn);
		canclebtnLayout.setOnClickListener(this);
		deletebtnImageView = (ImageView) rootView
				.findViewById(R.id.message_imageview_deletebtn);
		deletebtnImageView.setOnClickListener(this);
		clearButton = (Button) rootView.findViewById(R.id.message_button_clear);
		clearButton.setOnClickListener(this);
		deletepromptTextView = (TextView) rootView
				.findViewById(R.id.message_textview_delete_prompt);

		// Both adapters live as long as the view does, and initUserMessageBox must run after them
		// because it attaches inAdapter to the list.
		inAdapter = new MessageBoxAdapter(getActivity(), this);
		outAdapter = new MessageBoxAdapter(getActivity(), this);
		initUserMessageBox();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Selection mode is switched off on the active adapter and the bars are reset here, but
		// the isVisible field itself is only cleared in onResume.
		if (this.boxType == 0)
		{
			inAdapter.isVisible(false);
			inAdapter.notifyDataSetChanged();
			listViewMessage.setAdapter(inAdapter);
		}
		else
		{
			outAdapter.isVisible(false);
			outAdapter.notifyDataSetChanged();
			listViewMessage.setAdapter(outAdapter);
		}
		showNomalView();
	}

	public void onResume() {
		super.onResume();
		// Both adapters are reset, not just the active one, so whichever box is shown next starts
		// out of selection mode.
		isVisible = false;
		// 设置是否可以选择变量
		outAdapter.isVisible(isVisible);
		outAdapter.notifyDataSetChanged();
		inAdapter.isVisible(isVisible);
		inAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void showContent() {
		// Opening the list marks the app-wide new-message flag as read.
		MainApp.getInstance().setHasNewMessage(false);
		List<UserMessage> inUsermessages = UserMessageDao.getInstance().getInUserMessages();
		List<UserMessage> outUsermessages = UserMessageDao.getInstance().getOutUserMessages();

		// Only the box currently shown decides whether the empty-box panel or the list is visible;
		// the hidden box's list is loaded all the same.
		if (boxType == 0)
		{
			if (inUsermessages.size() > 0)
			{
				messageNllViewGroup.setVisibility(View.GONE);
				listViewMessage.setVisibility(View.VISIBLE);
			}
			else
			{
				messageNllViewGroup.setVisibility(View.VISIBLE);
				messageNullTextView.setText("没有收到任何信息");
			}
		}
		else
		{
			if (outUsermessages.size() > 0)
			{
				messageNllViewGroup.setVisibility(View.GONE);
				listViewMessage.setVisibility(View.VISIBLE);
			}
			else
			{
				messageNllViewGroup.setVisibility(View.VISIBLE);
				messageNullTextView.setText("没有发出任何信息");
			}
		}
		// Both adapters get fresh lists, so switching tabs later shows current data without
		// another query.
		inAdapter.setDatas(inUsermessages);
		outAdapter.setDatas(outUsermessages);

		// The notify calls are posted through runOnUiThread, so they run on the UI thread
		// whichever thread called showContent.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				inAdapter.notifyDataSetChanged();
				outAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onBeidouLocationReceived(String serverNumber, String freq) {
	}
	
	@Override
	public void onReceiveUserMessage(UserMessage userMessage) {
		// Any incoming message triggers a full reload of both boxes rather than an insert into one
		// adapter.
		showContent();
	}
	
	@Override
	public void onBeidouConnectSuccess() {}
	
	
	/**
	 * Builds the tap dialog for one message: type 1 (a FAIL_TIMEOUT message) uses the layout with
	 * a resend button, any other type the receive layout; both layouts supply the delete, locate
	 * and cancel controls wired below.
	 */
	public void ShowpopChoes(int type, int position, final MessageBoxAdapter adapter, final UserMessage userMessage) {
		// The list position counts one row ahead of the adapter's data, so a tap at position 3
		// maps to adapter index 2; every handler below uses this index.
		final int index = position - 1;		
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).show();
		if (type == 1) {
			dialog.getWindow().setContentView(R.layout.view_dialog_messagebox_send);
			MyTextViewCell sendButton = (MyTextViewCell) dialog.findViewById(R.id.dialog_resend);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On success the message is taken out at its old index, added back to the
					// adapter and saved again, now carrying the SENT status and new time that
					// resend set.
					if (resend(userMessage))
					{
						adapter.removeItem(index);
						adapter.addData(userMessage);
						UserMessageDao.getInstance().saveUserMessage(userMessage);
						adapter.notifyDataSetChanged();
					}
					dialog.cancel();
				}});
		} else {
			dialog.getWindow().setContentView(R.layout.view_dialog_messagebox_receive);
		}
		MyTextViewCell deleteButton = (MyTextViewCell) dialog.findViewById(R.id.dialog_delete);
		MyTextViewCell locateButton = (MyTextViewCell) dialog.findViewById(R.id.dialog_location);
		Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancle);

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm dialog is shown first and the menu dialog closed right after, so the
				// confirm stays up; only confirming removes the item from the adapter's list.
				new AlertDialog.Builder(getActivity())
						.setMessage("确定删除?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										adapter.removeItem(index);
										adapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
				dialog.cancel();
			}
		});

		locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Coordinates of exactly 0.0 and 0.0 are treated as never set, and the user gets a
				// toast instead of a map.
				double longitude = adapter.getItem(index).getLongitude();
				double latitude = adapter.getItem(index).getLatitude();
				// 判断经纬度是否初始化
				if (longitude == 0.0 && latitude == 0.0) {
					Toast.makeText(getActivity(),
							  "当前位置不可用", Toast.LENGTH_SHORT).show();
					dialog.cancel();
					return;
				}

				// A geo URI takes latitude first, then longitude, with a decimal point whatever the
				// phone's language.
				String string = String.format(Locale.US, "geo:%f,%f?q=定位中",
						adapter.getItem(index).getLatitude(), longitude);
				System.out.println(string);

				Uri mUri = Uri.parse(string);
				Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
				// Starting the view intent throws when no app can handle a geo URI, which is
				// turned into a toast here.
				try {
					startActivity(mIntent);

				} catch (Exception e) {
					Toast.makeText(getActivity(),
							 "没有找到可用的地图应用", Toast.LENGTH_SHORT).show();
				}
				dialog.cancel();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Returns true only when the message was handed to BeidouHandler; the three guards are checked
	 * in order and the first failing one shows its message and stops.
	 */
	private boolean resend(UserMessage userMessage) {
		boolean sent = false;
		if (!MainApp.getInstance().isBeidouConnectNormal)
		{
			MainApp.getInstance().showMsg("请先连接北斗盒子");
		}
		else if (MainApp.getInstance().beidouSignal1 + MainApp.getInstance().beidouSignal2 + MainApp.getInstance().beidouSignal3 < 7)
		{
			MainApp.getInstance().showMsg("北斗信号太弱，请移动北斗盒子");
		}
		else if (MainApp.getInstance().sentWaitSec > 0)
		{
			MainApp.getInstance().showMsg("请等待"+MainApp.getInstance().sentWaitSec+"秒");
		}
		else
		{
			// The status and creation time are changed on the same object the caller then saves,
			// so the stored copy reflects the resend.
			userMessage.setDataStatusType(DataStatusType.SENT);
			userMessage.setCreatedTime(CommonMethod.CalendarToString(null, null));
			CardMessageDto cardMessageDto = BoxMethod.getInstance().castUserMessageToCardMessageDto(userMessage);
			BeidouHandler.getInstance().sendCardMessage(cardMessageDto);
			// Two timers start: one tracking this message's sent status by msgId, and the app-wide
			// wait that the sentWaitSec guard above checks on the next attempt.
			MainApp.getInstance().startSentStatusWaitSecTimer(userMessage.getMsgId());
			MainApp.getInstance().startNewSentWaitSecTimer();
			Toast.makeText(getActivity(), "正在发送", Toast.LENGTH_SHORT).show();
			sent = true;
		}
		return sent;
	}

	/**
	 * Looks up the empty-box views and the list, shows the inbox first, and wires the refresh,
	 * long-press, tap and scroll listeners; it needs the two adapters and rootView to exist
	 * already.
	 */
	public void initUserMessageBox() {
		messageNllViewGroup = (ViewGroup) rootView.findViewById(R.id.message_layout_nomessage);
		messageNullTextView = (TextView) rootView.findViewById(R.id.message_textview_nomessage);

		listViewMessage = (PullRefreshListView) rootView.findViewById(R.id.messagae_pullrefreshlistview);
		listViewMessage.setAdapter(inAdapter);
		listViewMessage.setonRefreshListener(new PullRefreshListView.OnRefreshListener() {
			// Pulling only ends the refresh animation and jumps to the top; the data is not
			// reloaded here.
			public void onRefresh() {
				listViewMessage.onRefreshComplete();
				listViewMessage.setSelection(0);
			}
		});

		listViewMessage
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Only the active adapter is switched into selection mode, and returning
						// true keeps the long press from also firing a tap.
						isVisible = true;
						// 设置是否可以选择变量
						if (boxType == 0) {
							inAdapter.isVisible(isVisible);
						} else {
							outAdapter.isVisible(isVisible);
						}
						showDeleteView();
						return true;
					}
				});

		listViewMessage
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						UserMessage userMessage;
						MessageBoxAdapter messageBoxAdapter;
						if (boxType == 0) {
							messageBoxAdapter = inAdapter;
							userMessage = (UserMessage) inAdapter.getDatas().get(position-1);
						}
						else {
							userMessage = (UserMessage) outAdapter.getDatas().get(position-1);
							messageBoxAdapter = outAdapter;
						}

						// In selection mode a tap toggles the row's selection in the adapter;
						// otherwise it opens the message dialog.
						if (isVisible) {
							messageBoxAdapter.itemSelected(view);
						} else {
							// For example a FAIL_TIMEOUT message gives type 1 and the resend
							// option, and a SENT one gives type 0.
							int type = userMessage.getDataStatusType()==DataStatusType.FAIL_TIMEOUT?1:0;
							ShowpopChoes(type, position, messageBoxAdapter, userMessage);
						}
					}
				});

		listViewMessage.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, final int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if (lastInScreen < totalItemCount) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							delayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
								}
							}, 10);
						}
					}).start();
				}

			}
		});
	}

	/**
	 * Selection-mode bars: the clear button gives way to the delete prompt, delete icon and cancel
	 * button; showNomalView reverses each of these four.
	 */
	private void showDeleteView() {
		clearButton.setVisibility(View.GONE);
		deletepromptLayoput.setVisibility(View.VISIBLE);
		deletebtnImageView.setVisibility(View.VISIBLE);
		canclebtnLayout.setVisibility(View.VISIBLE);
	}

	public void showNomalView() {
		clearButton.setVisibility(View.VISIBLE);
		deletepromptLayoput.setVisibility(View.GONE);
		deletebtnImageView.setVisibility(View.GONE);
		canclebtnLayout.setVisibility(View.GONE);
	}

	/**
	 * Sets the prompt text to the number of selected items.
	 */
	public void setTextView(int number) {
		deletepromptTextView.setText("已选中" + number + "项");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_layout_canclebtn:
			// Flips the mode, so from selection mode (true) this gives false, re-attaches the
			// active adapter and shows the normal bars.
			isVisible = isVisible ? false : true;
			if (boxType == 0) {
				inAdapter.isVisible(isVisible);
				inAdapter.notifyDataSetChanged();
				listViewMessage.setAdapter(inAdapter);
			} else {
				outAdapter.isVisible(isVisible);
				outAdapter.notifyDataSetChanged();
				listViewMessage.setAdapter(outAdapter);
			}
			showNomalView();
			break;
		case R.id.message_textview_getmail_box:
			// Both tab handlers set boxType, swap the active and inactive tab colours, attach that
			// box's adapter out of selection mode, then reload through showContent.
			boxType = 0;
			isVisible = false;
			getBoxTextView.setTextColor(getResources().getColor(R.color.black));
			getBoxTextView.setBackgroundResource(R.drawable.email_left_bg);
			sendBoxTextView.setTextColor(getResources().getColor(
					android.R.color.white));
			sendBoxTextView.setBackgroundResource(R.drawable.email_right_bar_up);
			inAdapter.isVisible(false);
			listViewMessage.setAdapter(inAdapter);
			inAdapter.notifyDataSetChanged();
			showContent();
			showNomalView();
			break;
		case R.id.message_textview_sendmail_box:
			boxType = 1;
			isVisible = false;
			getBoxTextView.setTextColor(getResources().getColor(
					android.R.color.white));
			getBoxTextView.setBackgroundResource(R.drawable.email_left_bar_up);
			sendBoxTextView.setTextColor(getResources().getColor(R.color.black));
			sendBoxTextView.setBackgroundResource(R.drawable.email_right_bg);
			outAdapter.isVisible(false);
			listViewMessage.setAdapter(outAdapter);
			outAdapter.notifyDataSetChanged();
			showContent();
			showNomalView();
			break;
		case R.id.message_button_clear:
			new AlertDialog.Builder(getActivity())
					.setMessage("确定清空消息列表?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Clearing deletes every stored message of the shown box in
									// the DAO, then showContent reloads both adapters from the
									// database.
									if (boxType == 0){
										UserMessageDao.getInstance().deleteAllInUserMessage();
									}
									else {
										UserMessageDao.getInstance().deleteAllOutUserMessage();
									}
									showContent();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
			break;
		case R.id.message_imageview_deletebtn:
			// Removes the selected items from the active adapter, leaves selection mode by
			// flipping the flag, then reloads through showContent.
			isVisible = isVisible ? false : true;
			if (boxType == 0) {
				inAdapter.removeItems();
				inAdapter.isVisible(isVisible);
				inAdapter.notifyDataSetChanged();
			} else {
				outAdapter.removeItems();
				outAdapter.isVisible(isVisible);
				outAdapter.notifyDataSetChanged();
			}
			showNomalView();
			showContent();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		// The result depends on hadIntercept, which stays true, so this returns false.
		return !hadIntercept;
	}
}
