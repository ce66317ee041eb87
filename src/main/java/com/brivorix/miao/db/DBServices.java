/*
 * Static service layer over the local SQLite database, scoped to the user that TWUserCenter
 * reports as signed in. init must run before any other call, because every method reaches the
 * database through the single DBHelper it creates. The layer keeps a log of verification requests,
 * one push counter row per sender in miaopush, and cached friend profiles in miaolocaluser;
 * getPushList joins the last two for display. Push-record writes hold pushLock, friend-profile
 * writes hold localUserLock, and addRegister holds registerLock. Push changes notify FragmentMain
 * through RefreshHandlerUtils messages.
 */
package com.brivorix.miao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;

import com.avos.avoscloud.LogUtil;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.interfaces.IRefreshListener;
import com.brivorix.miao.model.LocalMiaoUser;
import com.brivorix.miao.ui.tabmain.FragmentMain;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBServices {
    /**
     * Changes are synchronized on the class; ArrayList keeps duplicates, and remove drops only the
     * first matching entry.
     */
    private static List<IRefreshListener> refreshListeners = new ArrayList<IRefreshListener>();

    private static  DBHelper dbHelper = null;

    /**
     * Returns null until init has run, and every method below dereferences it.
     */
    public static DBHelper getDbHelper()
    {
        return dbHelper;
    }
    /**
     * Synchronized, so concurrent first calls create only one DBHelper; later calls, even with
     * another context, change nothing.
     */
    public static synchronized void init(Context context)
    {
        if(dbHelper == null)
        {
            dbHelper = new DBHelper(context);
        }
    }

    public synchronized static void addRefreshListener(IRefreshListener listener)
    {
        refreshListeners.add(listener);
    }
    public synchronized static void removeRefreshListener(IRefreshListener listener)
    {
        refreshListeners.remove(listener);
    }

    /**
     * Public monitors, so code outside this class can synchronize on the same objects as the
     * writes here.
     */
    public static Object pushLock = new Object();
    public static Object localUserLock = new Object();
    public static Object registerLock = new Object();

    //记录一次验证码请求
    public static void addRegister(String mobile)
    {
        ContentValues values = new ContentValues();
        values.put("mobile", mobile);
        synchronized (registerLock) {
            // miaoregister has no unique constraint, so each call adds a row and getRegisterCount
            // grows by one per request, even for a repeated mobile.
            getDbHelper().insertRow("miaoregister", values);
        }
    }

    //清空注册表
    public static boolean clearRegister()
    {
        // Returns false when the table was already empty, so false does not by itself signal a
        // database error.
        return getDbHelper().deleteRows("miaoregister", null, null);
    }
    /**
     * 获取注册信息
     * @return 注册的数量
     * @throws MiaoException
     */
    public static int getRegisterCount() throws MiaoException {
        int count = 0;
        try {
            // An aggregate count returns exactly one row. Any failure here, including a null
            // helper before init, is logged and rethrown as MiaoException.
            Cursor cursor = getDbHelper().rawQuery("select count(1) as c from miaoregister", null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception ex) {
            LogUtil.log.e("com.brivorix.miao", ex);
            throw new MiaoException("操作本地表失败");
        }

        return count;
    }

    /**
     * 获取当前用户的推送记录列表
     */
    public static List<Map<String, Object>> getPushList()
    {
        // When no one is signed in, the result is an empty list, not null.
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

        MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
        if (user == null) {
            return dataList;
        }
        String userId = user.getObjectId();

        // The left join keeps every push row even with no cached profile; the b columns are then
        // null and the code falls back to the push row's own nickname, head image and token in
        // columns 10 to 12. Column positions are fixed, so adding a column shifts every index read
        // below.
        String sql = "select a.userid, a.senduserid, a.pushnumber, a.updated,  b.nickname as nick, b.remark, b.pushtoken, b.username, b.headImageUrl, b.pushType, " +
                " a.nickname, a.headimageurl,a.pushtoken, b.deviceType, b.signature, a.isread, a.isnew" +
                " from miaopush as a left join miaolocaluser as b on a.userid=b.userid and friendId = a.senduserid where a.userid=?";
        Cursor cursor = getDbHelper().rawQuery(sql, new String[]{userId});
        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("photo", R.drawable.default_photo);
            map.put("receiveUserId", cursor.getString(0));
            map.put("sendUserId", cursor.getString(1));
            // The sender id is stored under two keys so readers can use either name.
            map.put("friendId", cursor.getString(1));
            map.put("info", cursor.getString(2));
            map.put("time", cursor.getString(3));
            String nick = cursor.getString(4);
            // Example: a cached friend nickname "Tom" is used; with no cached profile, the
            // nickname saved on the push row is used instead.
            if (TextUtils.isEmpty(nick)) {
                nick = cursor.getString(10);
            }
            String token = cursor.getString(6);
            if (TextUtils.isEmpty(token)) {
                token = cursor.getString(12);
            }
            String headImgUrl = cursor.getString(8);
            if (TextUtils.isEmpty(headImgUrl)) {
                headImgUrl = cursor.getString(11);
            }
            String remark = cursor.getString(5);
            // A non-empty remark overrides both nicknames: nickname "Tom" with remark "Dad" gives
            // name "Dad".
            if (!TextUtils.isEmpty(remark)) {
                nick = remark;
            }
            String time = cursor.getString(3);
            // When formatting returns an empty string, the raw updated string is shown unchanged.
            String s = SoftinfoUtil.formatRelativeTime(time);
            if (!TextUtils.isEmpty(s)) {
                time = s;
            }
            map.put("converttime", time);
            map.put("name", nick);
            map.put("pushtoken", token);
            map.put("username", cursor.getString(7));
            map.put("headImageUrl", headImgUrl);
            map.put("pushType", cursor.getInt(9));
            map.put("fnickname", cursor.getString(10));
            // fheadimageurl and fpushtoken carry the same resolved values as headImageUrl and
            // pushtoken, while fnickname is the push row's raw nickname, not the resolved name.
            map.put("fheadimageurl", headImgUrl);
            map.put("fpushtoken", token);
            map.put("deviceType", cursor.getInt(13));
            map.put("signature", cursor.getString(14));
            map.put("isread", cursor.getInt(15));
            map.put("isnew", cursor.getInt(16));
            dataList.add(map);
        }
        cursor.close();
        return dataList;
    }

    /**
     * Inserts or updates the counter row for the current user and friendId. On update, isnew or
     * isread of -1 and null strings leave those columns unchanged. hideNumber stops the count from
     * rising and makes a new row start at 0, read and not new. The method returns silently when no
     * one is signed in, friendId is empty, or friendId is the current user.
     */
    public static void savePushRecord(String friendId, int isnew, int isread, String lastTime, String nickname, String headImgUrl, String pushToken, String signature, boolean hideNumber, boolean needRefresh) throws MiaoException {
        MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        if (TextUtils.isEmpty(friendId)) {
            return;
        }
        String userId = user.getObjectId();
        if (friendId.equals(userId)) {
            return;
        }
        try {
            // The lock covers the read and the write, so two calls holding pushLock cannot both
            // read the same pushnumber and lose an increment.
            synchronized (DBServices.pushLock) {
                Cursor cursor = getDbHelper().queryFirst(true, "miaopush", new String[]{"pushnumber"}, "senduserid=? and userid=?",
                        new String[]{friendId, userId}, null, null, null, null);
                // queryFirst has already moved to the first row; calling moveToFirst again returns
                // whether a row exists for this sender.
                if (cursor.moveToFirst()) {
                    int pushnumber = cursor.getInt(0);
                    // Example: a stored count of 3 becomes 4, or stays 3 when hideNumber is true.
                    if (!hideNumber) {
                        pushnumber += 1;
                    }
                    ContentValues values = new ContentValues();
                    values.put("pushnumber", pushnumber);
                    if (isnew > -1) {
                        values.put("isnew", isnew);
                    }
                    if (isread > -1) {
                        values.put("isread", isread);
                    }
                    // On the update path, updated is overwritten on every call, unlike the
                    // optional fields that follow.
                    values.put("updated", lastTime);
                    if (nickname != null) {
                        values.put("nickname", nickname);
                    }
                    if (headImgUrl != null) {
                        values.put("headimageurl", headImgUrl);
                    }
                    if (pushToken != null) {
                        values.put("pushtoken", pushToken);
                    }
                    if (signature != null) {
                        values.put("signature", signature);
                    }
                    // The row was just found, so an update that changes nothing is treated as a
                    // failure; the catch below wraps it again with its own message.
                    if (!getDbHelper().updateRows("miaopush", values, "senduserid=? and userid=?",
                            new String[]{friendId, userId})) {
                        throw new MiaoException("更新本地表失败");
                    }
                } else {
                    // New-row defaults: count 1, new and unread; with hideNumber, count 0, not new
                    // and read.
                    int count = 1;
                    int _new = 1;
                    int _read = 0;
                    if (hideNumber) {
                        count = 0;
                        _new = 0;
                        _read = 1;
                    }
                    ContentValues values = new ContentValues();
                    values.put("userid", userId);
                    values.put("senduserid", friendId);
                    values.put("pushnumber", count);
                    values.put("isnew", _new);
                    values.put("isread", _read);
                    values.put("updated", lastTime);
                    values.put("nickname", nickname);
                    values.put("headimageurl", headImgUrl);
                    values.put("signature", signature);
                    if (pushToken != null) {
                        values.put("pushtoken", pushToken);
                    }
                    getDbHelper().insertRow("miaopush", values);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            // Every failure, including the update error above, leaves with this message, and the
            // refresh below is skipped.
            throw new MiaoException("插入本地表失败");
        }
        // Message codes: 1 when the count rose; with hideNumber, 2 if isnew was supplied,
        // otherwise 0. Example: hideNumber true and isnew 0 gives 2.
        if (needRefresh) {
            Message message = new Message();
            if (!hideNumber) {
                message.what = 1;
                message.obj = friendId;
            } else {
                if (isnew > -1) {
                    message.what = 2;
                } else {
                    message.what = 0;
                }
                message.obj = friendId;
            }
            RefreshHandlerUtils.getInstance().dispatchMessage(message, FragmentMain.class);
        }
    }

    /**
     * Inserts or updates the cached profile of friendId for the current user. Negative ints and
     * empty strings skip their column, but remark, remarkPinyin and pushtoken are skipped only
     * when null, so passing "" clears them. Unlike savePushRecord, a missing signed-in user throws
     * instead of returning.
     */
    public static void saveLocalUser(String username, String nicknam, int loginType, String nickPinyin, String headImageUrl, String phone, String friendId, int status, String remark, String remarkPinyin, String soundUrl, String pushtoken, int pushType, String zone, int deviceType, String sex, String signature) throws MiaoException {
        MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
        if (user == null || user.getObjectId() == null) {
            throw new MiaoException("获取本地信息失败！");
        }
        if (TextUtils.isEmpty(friendId)) {
            return;
        }
        synchronized (localUserLock) {
            try {
                Cursor cursor = getDbHelper().queryFirst(true, "miaolocaluser",
                        new String[]{"friendId"},
                        "friendId=? and userid=?",
                        new String[]{friendId, user.getObjectId()}, null, null, null, null);
                ContentValues values = new ContentValues();
                // friendId is in values so the insert path has it; on update it rewrites the same
                // value.
                values.put("friendId", friendId);
                if (!TextUtils.isEmpty(username)) {
                    values.put("username", username);
                }
                if (loginType >= 0) {
                    values.put("loginType", loginType);
                }
                if (!TextUtils.isEmpty(nicknam)) {
                    values.put("nickname", nicknam);
                }
                if (!TextUtils.isEmpty(nickPinyin)) {
                    values.put("nicknamepinyin", nickPinyin);
                }
                if (!TextUtils.isEmpty(headImageUrl)) {
                    values.put("headImageUrl", headImageUrl);
                }
                if (!TextUtils.isEmpty(phone)) {
                    values.put("phonenumber", phone);
                }
                if (status >= 0) {
                    values.put("status", status);
                }
                if (remark != null) {
                    values.put("remark", remark);
                }
                if (remarkPinyin != null) {
                    values.put("remarkPinyin", remarkPinyin);
                }
                if (!TextUtils.isEmpty(soundUrl)) {
                    values.put("soundURL", soundUrl);
                }
                if (pushtoken != null) {
                    values.put("pushtoken", pushtoken);
                }
                if (pushType >= 0) {
                    values.put("pushType", pushType);
                }
                if (!TextUtils.isEmpty(zone)) {
                    values.put("zone", zone);
                }
                if (deviceType >= 0) {
                    values.put("deviceType", deviceType);
                }
                if (!TextUtils.isEmpty(sex)) {
                    values.put("sex", sex);
                }
                if (!TextUtils.isEmpty(signature)) {
                    values.put("signature", signature);
                }
                // One value set serves both paths; userid is added only for the insert, because
                // the update's where clause already fixes it.
                if (cursor.moveToFirst()) {
                    cursor.close();
                    // An update that matches no rows throws; the catch below logs the error and
                    // rethrows it with the same message.
                    if (!getDbHelper().updateRows("miaolocaluser", values, "friendId=? and userid=? ", new String[]{friendId, user.getObjectId()})) {
                        LogUtil.log.e("更新本地表失败");
                        throw new MiaoException("更新本地表失败");
                    }
                } else {
                    cursor.close();
                    values.put("userid", user.getObjectId());
                    getDbHelper().insertRow("miaolocaluser", values);
                }
            } catch (Exception e) {

                LogUtil.log.e(e.getMessage());
                throw new MiaoException("更新本地表失败");
            }
        }
    }

    /**
     * Removes the counter row for friendId. Because deleteRows returns false when nothing matched,
     * deleting a record that does not exist raises the same error as a database failure.
     */
    public static void deletePushRecord(String friendId, boolean needRefresh) throws MiaoException
    {
        MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
        if(user == null)
        {
            return;
        }
        if(TextUtils.isEmpty(friendId))
        {
            return;
        }
        String userId = user.getObjectId();
        try {
            synchronized (DBServices.pushLock)
            {
                if (!getDbHelper().deleteRows("miaopush", "senduserid=? and userid=?",
                        new String[] { friendId, userId}))
                {
                    throw new MiaoException("喵，删除失败，请重试~~");
                }
            }
        } catch (Exception ex) {
            throw new MiaoException("喵，删除失败，请重试~~");
        }
        // The refresh is sent only after a successful delete, with code 0 and no friend id
        // attached.
        if(needRefresh){
            Message message = new Message();
            message.what = 0;
            RefreshHandlerUtils.getInstance().dispatchMessage(message, FragmentMain.class);
        }
    }
    /**
     * 提取本地的用户信息
     */
    public static List<LocalMiaoUser> getLocalUsers() throws MiaoException {
        // Returns only the current user's cached profiles whose status is 2; a missing signed-in
        // user throws.
        List<LocalMiaoUser> dataList = new ArrayList<LocalMiaoUser>();
        MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
        if (user == null || user.getObjectId() == null) {
            throw new MiaoException("获取本地信息失败！");
        }
        String usreId = user.getObjectId();
        // Example: a profile saved with status 1 is kept but not returned until a later
        // saveLocalUser call sets its status to 2.
        Cursor cursor = getDbHelper().queryTable(true, "miaolocaluser", new String[]{"username", "nickname", "loginType", "nicknamepinyin", "headImageUrl", "phonenumber", "friendId", "status", "remark", "remarkPinyin", "soundURL", "pushtoken", "pushType", "zone", "deviceType", "sex", "signature"}, "userid = ? and status = 2", new String[]{usreId}, null, null, null, null);
        while (cursor.moveToNext()) {
            LocalMiaoUser localMiaoUser = new LocalMiaoUser();
            // Indexes follow the order of the projection array above, so the two must be reordered
            // together.
            localMiaoUser.setUsername(cursor.getString(0));
            localMiaoUser.setNickname(cursor.getString(1));
            localMiaoUser.setLoginType(cursor.getInt(2));
            localMiaoUser.setNickNamePinyin(cursor.getString(3));
            localMiaoUser.setHeadImageUrl(cursor.getString(4));
            localMiaoUser.setPhoneNumber(cursor.getString(5));
            localMiaoUser.setFriendId(cursor.getString(6));
            localMiaoUser.setStatus(cursor.getInt(7));
            localMiaoUser.setRemark(cursor.getString(8));
            localMiaoUser.setRemarkPinyin(cursor.getString(9));
            localMiaoUser.setSoundUrl(cursor.getString(10));
            localMiaoUser.setPushToken(cursor.getString(11));
            localMiaoUser.setPushType(cursor.getInt(12));
            localMiaoUser.setZone(cursor.getString(13));
            localMiaoUser.setDeviceType(cursor.getInt(14));
            localMiaoUser.setSex(cursor.getString(15));
            localMiaoUser.setSignature(cursor.getString(16));
            dataList.add(localMiaoUser);
        }
        cursor.close();
        return dataList;
    }

}
