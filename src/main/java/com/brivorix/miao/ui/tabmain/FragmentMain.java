/*
 * Shows the logged-in user's push records as a swipeable list, reloaded from DBServices on each
 * refresh, sorted by time, with an empty-state panel when there are no rows. Tapping a row sends a
 * push through MiaoSendSquareAction and marks the record read. A long press opens DialogFourSquare
 * with send, record, custom and delete actions. The swipe button opens a private chat. Chat setup
 * uses static flags shared by all instances: chatInitialized guards the one-time listener
 * registration, and chatConnected decides whether a room opens at once or after connecting.
 * Background actions report back through handler using message codes.
 */
package com.brivorix.miao.ui.tabmain;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.ChatManagerAdapter;
import com.avoscloud.leanchatlib.controller.MessageHelper;
import com.avoscloud.leanchatlib.model.UserInfo;
import com.handmark.pulltorefresh.library.swipelistviewcomponents.SwipeMenu;
import com.handmark.pulltorefresh.library.swipelistviewcomponents.SwipeMenuCreator;
import com.handmark.pulltorefresh.library.swipelistviewcomponents.SwipeMenuItem;
import com.handmark.pulltorefresh.library.swipelistviewcomponents.SwipeMenuListView;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.addMiaoService.AfterGetSoundUrlAction;
import com.brivorix.miao.addMiaoService.ServiceMiaoBack;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.GetAllPushTypeTask;
import com.brivorix.miao.avos.IAvosUICallBack;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.services.MediaSoundService;
import com.brivorix.miao.services.SyncImageLoader;
import com.brivorix.miao.ui.BaseFragment;
import com.brivorix.miao.ui.BaseFragmentActivity;
import com.brivorix.miao.ui.LoginActivity;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.MiaoUICallBack;
import com.brivorix.miao.ui.tabfriend.AddNewFriendActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FragmentMain extends BaseFragment {

	/**
	 * Rows whose "username" equals this value also get a server-fetched sound played on tap, in
	 * addition to the normal send.
	 */
	public static String serviceUserId = "10000000001";
	/**
	 * Static, so the registration in initChat runs once per process rather than once per fragment;
	 * this class never sets it back to false.
	 */
	private static boolean chatInitialized = false;
	/**
	 * Set only after a successful client open in connectChat; refreshChat reads it to choose
	 * between opening the room directly and connecting first.
	 */
	public static boolean chatConnected = false;

	SwipeMenuListView listView = null;
	RelativeLayout noFriendLayout;
	ImageButton noFriendButton;
	AdapterMainWork adapter;
	private TextView noFriendInfo;
	/**
	 * Backing list shared with AdapterMainWork; onRefresh clears and refills it in place, so the
	 * adapter keeps the same reference.
	 */
	List<Map<String, Object>> miaoItems = new ArrayList<Map<String, Object>>();
	/**
	 * Friend ids queued by refresh messages with what == 1; they are consumed and cleared by the
	 * next onRefresh.
	 */
	private List<String> animatedFriendIds = new ArrayList<String>();
	public RelativeLayout noNetworkLayout = null;

	/**
	 * Set by GetAllPushTypeCallBack on success; onCreate skips reloading the push types when it is
	 * true.
	 */
	boolean pushTypesLoaded = false;

	private Random random = new Random(100); 

	/**
	 * Receives results posted by the square actions; arg1 carries the list position, so it must
	 * still match miaoItems when the message arrives.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			if (msg != null) {
				// Code -1 shows the exception text, but only when the exception has a message.
				if (msg.what == -1) {
					Exception e = (Exception) msg.obj;
					if (e != null && e.getMessage() != null)
						SoftinfoUtil.showMessage(getActivity(), e.getMessage());
				} else if (msg.what == -2) {
					// Code -2 passes arg1 and the exception to the error logger.
					Exception e = (Exception) msg.obj;
					if (e != null)
						SoftinfoUtil.showResErrorLog(getActivity(), msg.arg1, e);
				} else if (msg.what == 100) {
					// Code 100 drops the row at arg1; remove(int) shifts the later rows up by one.
					miaoItems.remove(msg.arg1);
					adapter.notifyDataSetChanged();
				} else if (msg.what == 101) {
					// Code 101 marks the row as in progress and vibrates briefly: the pattern
					// waits 50 ms, vibrates 50 ms and does not repeat (-1).
					Map<String, Object> mi = miaoItems.get(msg.arg1);
					mi.put("process", "1");
					adapter.notifyDataSetChanged();

					Vibrator vibrator = (Vibrator) FragmentMain.this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator != null) {
						vibrator.vibrate(new long[] { 50L, 50L }, -1);
					}
				}
			}
			return true;
		}
	});

	/**
	 * Registers the user-info provider and message listener once, then opens the chat client with
	 * -1, so no room opens after connecting.
	 */
	private void initChat() {

		ChatManager chatManager = ChatManager.a();

		if (!chatInitialized) {
			chatManager.a(FragmentMain.this.getActivity().getApplicationContext());
			chatManager.a(new ChatManagerAdapter() {
				// Builds display info for a chat user from the current user's own head image or a
				// known friend's. The image is left unset when no one is logged in, the friend is
				// unknown or the URL is empty.
				@Override
				public UserInfo a(String userId) {
					UserInfo userInfo = new UserInfo();
					userInfo.a(userId);
					if (TWUserCenter.getInstance().getCurrentUser() != null) {
						if (userId.equals(TWUserCenter.getInstance().getCurrentUser().getObjectId())) {

							String imgUrl = TWUserCenter.getInstance().getCurrentUser().getHeadImgUrl();
							if (!TextUtils.isEmpty(imgUrl)) {
								userInfo.b(imgUrl);
							}
						} else {
							MiaoUser u = TWUserCenter.getInstance().getUser(userId);
							if (u != null) {
								String imgUrl = u.getHeadImgUrl();
								if (!TextUtils.isEmpty(imgUrl)) {
									userInfo.b(imgUrl);
								}
							}
						}
					}
					return userInfo;
				}

				// 当建立个人聊天
				@Override
				public void a(Context context, final String conversationId, AVIMConversation conv,
						AVIMTypedMessage msg) {

					// Messages without a sender are ignored before anything is saved.
					if (msg == null)
						return;

					String friendId = msg.getFrom();

					if (TextUtils.isEmpty(friendId))
						return;

					// Records the incoming chat as a push record for the friend, then notifies
					// refresh listeners so the list reloads; a save failure is only printed, and
					// the refresh still fires.
					try {
						DBServices.savePushRecord(friendId, 1, 2, SoftinfoUtil.getCurrentTime(), null, null, null, null, true,
								true);
					} catch (MiaoException e1) {
						e1.printStackTrace();
					}

					RefreshHandlerUtils.getInstance().notifyRefresh(true);

					MiaoUser friend = TWUserCenter.getInstance().getUser(friendId);

					// A notification is posted only when the sender is a friend known to
					// TWUserCenter.
					if (friend != null) {

						NotificationManager mNotificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);

						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

						String name = friend.getNickName();

						mBuilder.setAutoCancel(true);
						mBuilder.setTicker(name + "和你私聊啦～");
						mBuilder.setContentTitle(name);
						mBuilder.setContentText(MessageHelper.c(msg));

						mBuilder.setSmallIcon(R.drawable.icon_28);

						// The large icon uses only an already cached bitmap, so it can be null;
						// nothing is downloaded here.
						SyncImageLoader imgLoader = TWUserCenter.getInstance().getImageLoader();
						if (imgLoader != null) {
							if (!TextUtils.isEmpty(friend.getHeadImgUrl())) {
								Bitmap bitmap = imgLoader.getCachedBitmap(friend.getHeadImgUrl());
								mBuilder.setLargeIcon(bitmap);
							}
						}

						mBuilder.setWhen(System.currentTimeMillis());

						mBuilder.setLights(Color.GREEN, 300, 1000);// 第一个参数为lightColor控制颜色，第二个参数为ledOnMS
															// 亮的时间，第三个ledOffMS暗的时间
						Intent resultIntent = new Intent(Intent.ACTION_MAIN);

						// The launcher category, together with MainWorkActivity and
						// RESET_TASK_IF_NEEDED, brings the existing task forward instead of
						// starting a fresh stack.
						resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

						resultIntent.setClass(context, MainWorkActivity.class);
						resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |

						Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

						// 添加Builder参数
						PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

						mBuilder.setContentIntent(resultPendingIntent);

						// Flags and sound are set on the built Notification object, after the
						// builder has produced it.
						android.app.Notification notice = mBuilder.getNotification();
						notice.flags |= Notification.FLAG_ONGOING_EVENT;
						notice.flags |= Notification.FLAG_AUTO_CANCEL;
						notice.flags |= Notification.FLAG_SHOW_LIGHTS;

						notice.sound = Uri.parse("android.resource://com.brivorix.miao/raw/miao");

						// Uses the fixed id 1, so a newer chat notification replaces the previous
						// one instead of stacking.
						mNotificationManager.notify(1, notice);
					}
				}

				@Override
				public void a(List<String> members) {

				}
			});

			// Marked before connecting, so a failed connection does not cause a second
			// registration; later attempts go through connectChat from refreshChat.
			chatInitialized = true;

			connectChat(-1);

		}

	}

	/**
	 * Converts dp to pixels using the display density; for example, 75 dp at density 2.0 gives 150
	 * px, and the cast truncates any fraction.
	 */
	public int dpToPx(int dp) {

		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources()
				.getDisplayMetrics());

	}

	@Override
	public void onRefresh(Message msg) {

		// Both the app user center and the cloud session must have a user. Otherwise the
		// not-logged-in mark is written and the login screen opens.
		MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
		// 只在登录状态下可以刷新。
		if (user != null && AVUser.getCurrentUser() != null) {

			String pushName = null;

			if (msg != null) {
				// what == 1 queues a friend id for the row animation; what == 0 switches the host
				// to the first tab and marks that friend's row as in progress.
				if (msg.what == 1) {
					String friendId = (String) msg.obj;
					animatedFriendIds.add(friendId);

				} else if (msg.what == 0) {

					MainWorkActivity parent = (MainWorkActivity) getActivity();
					if (parent != null) {
						parent.selectTab(0);
						pushName = (String) msg.obj;
					}
				}
			}

			this.setRefreshing(false);
			try {

				// Rebuilds miaoItems from the database on every refresh; if loading throws, the
				// list keeps whatever was added so far and the error is only printed.
				List<Map<String, Object>> mapList = DBServices.getPushList();
				miaoItems.clear();

				for (Map<String, Object> map : mapList) {

					// Each row is checked against every queued id, so the cost grows with rows
					// times queued ids.
					for (String friendId : animatedFriendIds) {
						if (friendId.equals(map.get("friendId"))) {
							map.put("animation", "1");
						}
					}

					if (pushName != null && pushName.equals(map.get("friendId"))) {
						map.put("process", "1");
					}

					miaoItems.add(map);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even when loading failed, so queued animations apply to one refresh attempt
			// only.
			animatedFriendIds.clear();

			// 按时间排序
			Collections.sort(miaoItems, new CompareMiaoTime());
			// The sort by CompareMiaoTime runs before the empty check and the adapter notify, so
			// the adapter sees the final order.
			updateEmptyState(false, TWUserCenter.getInstance().getUsers().size());
			adapter.notifyDataSetChanged();

			NetFlowService.loadPackage(getActivity(), "喵页面");
		} else {
			StartMark.writeStartMark(StartMarkEnum.NotLogin);
			BaseFragmentActivity parent = (BaseFragmentActivity) getActivity();
			if (parent != null) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}

		}

		// The base refresh runs on both branches, after the list or login handling.
		super.onRefresh(msg);
	}

	/**
	 * Shows the empty panel when there are no rows. If friends exist, it hides the add button and
	 * shows an info text. If there are no friends and searched is false, it asks the server for a
	 * friend count, and the callback calls back with searched = true so the request is not
	 * repeated. Example: 0 rows and 0 local friends triggers countFriends; a reply of 3 calls
	 * (true, 3), which shows the info text.
	 */
	public void updateEmptyState(boolean searched, int friendCount) {

		if (miaoItems.size() == 0) {
			noFriendLayout.setVisibility(View.VISIBLE);
			if (friendCount > 0) {
				noFriendButton.setVisibility(View.INVISIBLE);
				noFriendInfo.setText(R.string.main_nomiao_info);

			} else if (!searched) {
				AvosService.countFriends(getActivity(), new CountFriendMiaoUIHandler(this));
			}

		} else {
			noFriendLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Keeps an explicit reference to the fragment instead of an implicit outer one; only a reply
	 * with what == 0 and a positive count updates the panel.
	 */
	private static class CountFriendMiaoUIHandler extends MiaoUICallBack {

		FragmentMain outer = null;

		public CountFriendMiaoUIHandler(FragmentMain outer) {
			super(outer.getActivity());
			this.outer = outer;
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {

				Integer count = (Integer) msg.obj;
				if (count != null && count.intValue() > 0) {
					this.outer.updateEmptyState(true, count.intValue());
				}
			}

			super.handleMessage(msg);

		}

	}

	/**
	 * Runs on the thread-pool executor, so the load does not queue behind other AsyncTasks on the
	 * serial executor.
	 */
	public void loadPushTypes() {
		// 查询所有推送类型
		new GetAllPushTypeTask(getActivity(), new GetAllPushTypeCallBack(this))
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class GetAllPushTypeCallBack implements IAvosUICallBack {

		final FragmentMain outer;

		GetAllPushTypeCallBack(FragmentMain outer) {
			this.outer = outer;
		}

		@Override
		public void onResult(Object result) {

			// A result that is an Exception is shown as an error; any other result, including
			// null, counts as success.
			if (result != null && result instanceof Exception) {
				Exception ex = (Exception) result;
				SoftinfoUtil.showErrorMessage(outer.getActivity(), ex.getMessage(), ex);
			} else {
				outer.pushTypesLoaded = true;
			}

			NetFlowService.loadPackage(outer.getActivity(), "喵页");

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// viewCreated is set here so that setUserVisibleHint refreshes only once the views exist.
		View v = inflater.inflate(R.layout.fragment_main, container, false);
		viewCreated = true;
		listView = (SwipeMenuListView) v.findViewById(R.id.fg_main_list);
		noFriendLayout = (RelativeLayout) v.findViewById(R.id.nofriend_layout);
		noFriendButton = (ImageButton) v.findViewById(R.id.nofriend_imagebutton);
		noFriendInfo = (TextView) v.findViewById(R.id.main_nofriend_info_textview);
		noNetworkLayout = (RelativeLayout) v.findViewById(R.id.no_network);
		initListView();
		// The first refresh must follow initListView, because onRefresh calls notifyDataSetChanged
		// on the adapter.
		onRefresh(null);
		return v;
	}

	/**
	 * Makes sure chat is registered, then opens the room at once if connected; otherwise it
	 * connects and opens the room from the connect callback.
	 */
	protected void refreshChat(final int position) {

		if (TWUserCenter.getInstance().getCurrentUser() != null) {
			initChat();
			if (chatConnected) {
				openChatRoom(position);
			} else {
				connectChat(position);
			}

		}

	}

	public void initListView() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				// Admin rows get no swipe menu. Other rows get one chat button, coloured as
				// enabled only for CHAT rows; the click handler also decides by view type.
				if (menu.getViewType() != FragmentMain.MainItemType.ADMIN.ordinal()) {
					SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());

					if (menu.getViewType() == FragmentMain.MainItemType.CHAT.ordinal()) {
						deleteItem.setBackground(R.color.chatbutton_normal);
					} else {
						deleteItem.setBackground(R.color.chatbutton_disable);
					}
					deleteItem.setWidth(dpToPx(75));
					deleteItem.setTitle("私聊");
					deleteItem.setTitleSize(14);
					deleteItem.setTitleColor(Color.WHITE);
					menu.addMenuItem(deleteItem);
				}
			}
		};

		listView.setMenuCreator(creator);

		adapter = new AdapterMainWork(getActivity(), miaoItems, listView);

		// 设置adapter
		listView.setAdapter(adapter);
		// The adapter supplies its own scroll listener, so scroll events reach it.
		listView.setOnScrollListener(adapter.scrollListener);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
				// INVALID_POSITION is -1, so every position from 0 up passes.
				if (position > AdapterView.INVALID_POSITION) {
					HashMap<String, Object> item = (HashMap<String, Object>) listview.getAdapter()
							.getItem(position);
					final String friendId = (String) item.get("friendId");
					String usertype = (String) item.get("UserType");

					// The service user also plays a sound fetched by ServiceMiaoBack, or the
					// bundled raw sound when the URL is null, then saves a record and refreshes.
					// The regular send below still runs for this row.
					if (serviceUserId.equals(item.get("username"))) {
						ServiceMiaoBack serviceMiaoBack = new ServiceMiaoBack(friendId);
						serviceMiaoBack.setCallback(new AfterGetSoundUrlAction() {

							@Override
							public void onGetSoundUrl(String url) {
								try {
									if (url != null) {
										MediaSoundService.playSoundUrl(url);
									} else {
										MediaSoundService.playRawSound(getActivity(), R.raw.miao);
									}
									DBServices.savePushRecord(friendId, 0, -1, SoftinfoUtil.getCurrentTime(),
											null, null, null, null, false, true);
									RefreshHandlerUtils.getInstance().notifyRefresh(true);
								} catch (MiaoException e) {
									e.printStackTrace();
								}

							}
						});
						serviceMiaoBack.execute();
					}

					PushType pushType = TWUserCenter.getInstance().getPushType(friendId);

					// The default send type is used unless the friend's push type names one.
					PushTypeSendType sendType = PushTypeSendType.PushTypeSendTypeDefult1;

					if (pushType != null && pushType.getSendType() != null) {
						sendType = pushType.getSendType();
					}

					// Passes the handler and position so the action can post codes 100 or 101 back
					// for this row.
					new MiaoSendSquareAction(item, handler, position, sendType).execute();

					new RefreshSignature(friendId).execute();

					// 修改数据库已读标志
					int isread = -1;
					// The read flag becomes 2 when the numeric "info" value is positive and
					// otherwise stays -1; for example, "3" gives 2 and "0" gives -1.
					try {
						if (item.containsKey("info")) {

							if (Integer.valueOf((String) item.get("info")) > 0) {
								isread = 2;
							}
						}

						DBServices.savePushRecord(friendId, 0, isread, SoftinfoUtil.getCurrentTime(), null, null,
								null, null, true, false);
						// Updates the row map in place, so the adapter shows the row as not new
						// without a reload.
						item.put("isnew", 0);
						item.put("isread", isread);

					} catch (MiaoException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// 创建按钮点击
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {

				// Only menu index 0, the single chat button, is handled.
				switch (index) {
				case 0:

					if (menu.getViewType() == FragmentMain.MainItemType.CHAT.ordinal()) {
						refreshChat(position);
					} else {

						// Non-chat rows explain why chat is refused: one message when the friend's
						// deviceType is 1 and supportIosChat is "NO", and a general message
						// otherwise.
						HashMap<String, Object> item = (HashMap<String, Object>) miaoItems.get(position);
						int deviceType = 0;
						if (item != null) {

							deviceType = (Integer) item
									.get("deviceType");

						}

						if (MainWorkActivity.supportIosChat.equals("NO") && deviceType == 1) {
							Toast.makeText(getActivity(), "IOS暂不支持，敬请期待～", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), "喵～，只有相互喵后才能私聊", Toast.LENGTH_LONG).show();
						}

					}
					break;
				}
				return false;
			}
		});

		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {

			}

			@Override
			public void onSwipeEnd(int position) {

			}
		});

		noFriendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddNewFriendActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// When the friend's push type has a sound URL, the custom square sends with the
				// consumer type and the dialog starts in the state matching the saved send type.
				// Without a URL, the record and custom squares both record a new sound, and the
				// dialog starts in the miao state.
				DialogFourSquare dialog = new DialogFourSquare(getActivity(), R.style.DeleteTalkDialog);

				HashMap<String, Object> item = (HashMap<String, Object>) listView.getAdapter()
						.getItem(position);
				String friendId = (String) item.get("friendId");

				PushType pushType = TWUserCenter.getInstance().getPushType(friendId);

				MiaoRecordSquareAction recordAction = new MiaoRecordSquareAction((MainWorkActivity) getActivity(),
						item, handler, position, PushTypeSendType.PushTypeSendTypeConsumer);
				if (pushType != null && !TextUtils.isEmpty(pushType.getSoundUrl())) {

					dialog.setRecordAction(recordAction);
					dialog.setCustomAction(new MiaoSendSquareAction(item, handler, position,
							PushTypeSendType.PushTypeSendTypeConsumer));

					if (pushType.getSendType() == PushTypeSendType.PushTypeSendTypeConsumer) {
						dialog.setState(FourSquareState.custom);
					} else {
						dialog.setState(FourSquareState.miao);
					}

				} else {
					dialog.setState(FourSquareState.miao);
					dialog.setRecordAction(recordAction);
					dialog.setCustomAction(recordAction);

				}

				dialog.setDeleteAction(new MiaoDeleteSquareAction(item, handler, position));
				dialog.setMiaoAction(new MiaoSendSquareAction(item, handler, position,
						PushTypeSendType.PushTypeSendTypeDefult1));
				dialog.show();

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

	}

	/**
	 * Opens the chat client for the current user; on success it opens the room when
	 * refreshPosition is 0 or more and sets chatConnected. Errors are only printed, so
	 * chatConnected stays false and the next chat tap retries.
	 */
	public void connectChat(final int refreshPosition) {

		if (TWUserCenter.getInstance().getCurrentUser() != null) {
			String selfId = TWUserCenter.getInstance().getCurrentUser().getObjectId();
			// avoscloud sdk实现
			final ChatManager chatManager = ChatManager.a();
			chatManager.a(selfId);

			chatManager.a(selfId, new AVIMClientCallback() {
				@Override
				public void done(AVIMClient client, AVException e) {
					if (e != null) {
						e.printStackTrace();
					} else {
						if (refreshPosition > -1) {
							openChatRoom(refreshPosition);
						}

						chatConnected = true;
					}
				}

			});
		}

	}

	/**
	 * Gets or creates the conversation with the row's friend, starts ChatRoomActivity with the
	 * conversation id, marks the record as not new and refreshes. The row is read from the adapter
	 * before the async call, so later list changes do not change which friend is used.
	 */
	public void openChatRoom(int refreshPosition) {
		final HashMap<String, Object> item = (HashMap<String, Object>) listView.getAdapter()
				.getItem(refreshPosition);
		final String friendId = (String) item.get("friendId");

		final ChatManager chatManager = ChatManager.a();

		chatManager.a(friendId, new AVIMConversationCreatedCallback() {
			@Override
			public void done(AVIMConversation conversation, AVException e) {
				if (e != null) {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				} else {
					chatManager.a(conversation);
					Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
					intent.putExtra("convid", conversation.getConversationId());
					startActivity(intent);

					try {
						DBServices.savePushRecord(friendId, 0, -1, SoftinfoUtil.getCurrentTime(), null, null,
								null, null, true, false);
						item.put("isnew", 0);

					} catch (MiaoException e1) {
						e1.printStackTrace();
					}

					RefreshHandlerUtils.getInstance().notifyRefresh(true);

				}
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 数据刷新
		DBServices.addRefreshListener(this);
		this.setRefreshing(true);

		if (!pushTypesLoaded)
			loadPushTypes();

		// Runs before any view exists; initChat touches no views.
		initChat();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DBServices.removeRefreshListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes on resume only when the base class reports that refreshing is allowed.
		if (this.isRefreshable()) {
			onRefresh(null);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) { // 当页面被选择时触发刷新数据
		super.setUserVisibleHint(isVisibleToUser); // 在原来的父类中继续执行
		// Waits for the view before refreshing; until then, the refresh in onCreateView covers it.
		if (isVisibleToUser) {
			if (viewCreated) {
				onRefresh(null);
			}
		}
	}

	/**
	 * The swipe menu compares menu view types against these ordinals, so the adapter's row view
	 * types must follow the same order.
	 */
	public enum MainItemType {
		CHAT, NOCHAT, ADMIN
	}

}
