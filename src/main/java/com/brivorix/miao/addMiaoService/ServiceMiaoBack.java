/*
 * After a two-second pause, this picks a random index among the friend's sounds and looks up that
 * sound's URL. It caches the sound file at a path from FileServices, downloading it only when no
 * file exists there. It then sets the friend's stored push send type to the default and calls the
 * cloud function updateRegIdThenSaveLog. Finally, progress "handlelocalfile" hands the local path,
 * or null, to the AfterGetSoundUrlAction callback on the UI thread. An AVException anywhere in
 * that sequence skips both the progress and the callback.
 */
package com.brivorix.miao.addMiaoService;

import android.os.AsyncTask;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 *@function 获取喵友的随机语音并更新推送类型
 *
 */
public class ServiceMiaoBack extends AsyncTask {
    String friendId;
    /**
     * Stays 0 when the friend has no sounds, so index 0 is requested.
     */
    int soundIndex=0;
    String soundUrl=null;
    String localSoundPath=null;
    /**
     * Replaced by a time-seeded generator before use whenever sounds exist.
     */
    Random random=new Random(100);
    AfterGetSoundUrlAction callback;
    public ServiceMiaoBack(String _friendId){
        friendId=_friendId;
    }

    private boolean updatePushType(String friendId) throws  AVException{
        PushTypeSendType defultPushType=PushTypeSendType.PushTypeSendTypeDefult1;
        PushType pushType=TWUserCenter.getInstance().getPushType(friendId);
        // The pt value sent is the default type's ordinal whether or not a stored PushType exists.
        int defultsendtypeid= PushTypeSendType.PushTypeSendTypeDefult1.ordinal();
        if(pushType!=null){
            defultsendtypeid=defultPushType.ordinal();
            // Saves only when the stored type differs, avoiding a write when it is already the
            // default.
            if(pushType.getSendType()!= defultPushType){
                pushType.setSendType(defultPushType);
                pushType.save();
            }
        }
        Map<String,Object> map = new HashMap<>();
        map.put("uid",TWUserCenter.getInstance().getCurrentUser().getObjectId());
        map.put("fid",friendId);
        map.put("pt",defultsendtypeid);
        Object o = AVCloud.callFunction("updateRegIdThenSaveLog" ,map);
        // True only when the cloud function returns a String.
        if(o!=null && o instanceof String){

            return true;
        }
        return  false;
    }



    public  void setCallback(AfterGetSoundUrlAction c){
        this.callback=c;
    }

    @Override
    protected Object doInBackground(Object... params) {

        try {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            int count= AvosService.countUserSounds(friendId);
            if(count>0){
                random=new Random(System.currentTimeMillis());
                soundIndex=random.nextInt();
                soundIndex=Math.abs(soundIndex);
                // Modulo count+1 gives indexes 0 through count; for example, with count 3 and a
                // value of 10, the index is 10 % 4 = 2.
                soundIndex=soundIndex%(count+1);
            }
            soundUrl=AvosService.findUserSoundUrl(friendId, soundIndex);
            if(soundUrl!=null){
                String path=FileServices.getVoicePath(friendId,soundUrl);
                File f=new File(path);
                // An existing file is reused as the cache without downloading again.
                if(!f.exists()){
                    AVFile avFile=new AVFile(friendId,soundUrl,null);
                    byte[] soundBuffer=avFile.getData();
                    FileOutputStream fout=null;
                    try {
                        fout=new FileOutputStream(f);
                        fout.write(soundBuffer);
                        fout.close();
                        localSoundPath=path;
                    }catch (Exception e){
                        e.printStackTrace();
                        // Removes a partly written file so it is not later taken as cached;
                        // localSoundPath stays null.
                        f.delete();
                    }
                }else {
                    localSoundPath=path;
                }
            }else localSoundPath=null;
            // Runs even when no sound URL was found.
            this.updatePushType(friendId);
            publishProgress("handlelocalfile");
        } catch (AVException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Only the "handlelocalfile" tag delivers the path to the callback.
        if(values[0]!=null && values[0].equals("handlelocalfile")){
            if(this.callback!=null)
                this.callback.onGetSoundUrl(localSoundPath);
        }
    }
}
