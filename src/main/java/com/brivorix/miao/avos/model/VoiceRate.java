/*
 * Like count that one user gives one voice item, mapped to VoiceRate. Queries must use the keys
 * exactly as written here: userid and voiceid are lowercase.
 */
package com.brivorix.miao.avos.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("VoiceRate")
public class VoiceRate extends AVObject
{

    //获取赞
    public int getLike( )
    {
        return  getInt("like");
    }

    //设置赞
    public void setLike(int like)
    {
        put("like", like);
    }

    //设置用户id
    public void setUserId(String value)
    {
        put("userid", value);
    }

    //对应语音的id
    public void setVoiceId(String value)
    {
        put("voiceid", value);
    }
}
