/*
 * Looks up a user by a fixed username in the background and, when one is found, adds that user as
 * a friend of the current user, saves it locally with a push record, and returns its object id.
 * Progress "addfriend" is published right after the remote add, so the INoneFriendAction listener
 * runs on the UI thread while the local saves may still be running. onPostExecute then sends
 * message 1 carrying the id to FragmentMain through RefreshHandlerUtils.
 */
package com.brivorix.miao.addMiaoService;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.ui.tabmain.FragmentMain;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

import java.util.List;

/**
 *@function 添加无联系人情况下的添加喵友
 *
 */
public class  AddMiaoServiceTask extends AsyncTask {

    List<MiaoUser> miaoUsers;
    Activity activity;
    INoneFriendAction noneFriendAction;
    public AddMiaoServiceTask(Context context){
        // The cast requires an Activity; any other Context throws ClassCastException here.
        activity=(Activity) context;
    }

    /**
     * Optional listener; when null, the friend-added step simply has no callback.
     */
    public  void  setNoneFriendAction(INoneFriendAction c){
        noneFriendAction=c;
    }


    @Override
    protected Object doInBackground(Object... params) {
        Bundle bundle=new Bundle();

        bundle.putString("username","10000000001");
        try {
            // Any exception from the query or the steps below is caught, so the task returns null.
            miaoUsers= AvosService.queryMiaoUsers(activity, bundle);
            // An empty result skips everything and returns null, so no refresh message is sent.
            if(miaoUsers.size()>0){
                AvosService.addFriend(miaoUsers.get(0).getObjectId(), TWUserCenter.getInstance().getCurrentUser().getObjectId());
                this.publishProgress("addfriend");
                TWUserCenter.getInstance().saveUser(miaoUsers.get(0), 2);
                DBServices.savePushRecord(miaoUsers.get(0).getObjectId(), -1, -1, SoftinfoUtil.getCurrentTime(), miaoUsers.get(0).getNickName(),
                        miaoUsers.get(0).getHeadImgUrl(), miaoUsers.get(0).getPushToken(), miaoUsers.get(0).getSignature(), false, false);
                TWUserCenter.getInstance().saveUser(miaoUsers.get(0), 2);
                NetFlowService.loadPackage(activity,"添加喵友");
                return miaoUsers.get(0).getObjectId();
            }
        } catch (Exception e) {
            // Failures are only logged; the null result suppresses the refresh in onPostExecute.
            e.printStackTrace();
        }
        return null;
    }

    // 在UI线程刷新喵列表
    @Override
    protected void onPostExecute(Object serviceId) {
        if(serviceId!=null){
            Message message = new Message();
            message.what = 1;
            message.obj = serviceId;
            RefreshHandlerUtils.getInstance().dispatchMessage(message, FragmentMain.class);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Only the "addfriend" tag triggers the listener.
        if(values[0].toString().equals("addfriend")){
            if(noneFriendAction!=null)
            noneFriendAction.onFriendAdded();
        }
    }
}
