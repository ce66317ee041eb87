/*
 * Shows the map tab, with one tappable area that opens SendMapVoiceActivity and another that opens
 * ReceiveMapVoiceActivity. Each time its view is created, it also starts GetAllFriendsTask with a
 * no-friend callback that launches AddMiaoServiceTask for the hosting activity. The fragment keeps
 * only the two layouts as state and passes nothing to the activities it starts.
 */
package com.brivorix.miao.ui.tabmap;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivorix.miao.R;
import com.brivorix.miao.addMiaoService.AddMiaoServiceTask;
import com.brivorix.miao.addMiaoService.INoneFriendAction;
import com.brivorix.miao.avos.GetAllFriendsTask;
import com.brivorix.miao.ui.BaseFragment;

public class FragmentMap extends BaseFragment {
	RelativeLayout sendVoiceLayout;
	RelativeLayout receiveVoiceLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_map, container, false);
		sendVoiceLayout=(RelativeLayout)layout.findViewById(R.id.send_voice_layout);
		sendVoiceLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The Intent carries no extras, so SendMapVoiceActivity starts without any data
				// from this tab.
				Intent intent = new Intent(getActivity(), SendMapVoiceActivity.class);
				getActivity().startActivity(intent);
				
			}
		});
		receiveVoiceLayout = (RelativeLayout)layout.findViewById(R.id.receive_voice_layout);
		receiveVoiceLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ReceiveMapVoiceActivity.class);
				getActivity().startActivity(intent);
			}
		});
	
		// This runs on every onCreateView, so recreating the view, for example when returning to
		// this tab, fetches friends again.
		GetAllFriendsTask getAllFriendsTask = new GetAllFriendsTask(getActivity(), null, 0, 100);
		// 没有好友（或没有喵客服）时添加喵客服为好友
		getAllFriendsTask.setNoFriendAction(new INoneFriendAction() {
			@Override
			public void onFriendAdded() {
				// The activity is read when the callback fires, not when it is registered.
				new AddMiaoServiceTask(getActivity()).execute();
			}
		});
		getAllFriendsTask.execute();
		return layout;
	}

	

}
