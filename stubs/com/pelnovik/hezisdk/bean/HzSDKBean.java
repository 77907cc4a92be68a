// Stand-in for the HzSDK ad SDK's HzSDKBean: the user and page style handed with an ad request.
package com.pelnovik.hezisdk.bean;

import com.pelnovik.hezisdk.listener.HzSDKListener;

public class HzSDKBean {
    private String event;
    private String positionKey;
    private String userName;
    private String mobile;
    private String city;
    private String province;
    private String sex;
    private boolean iconAutoPullOver;
    private boolean iconAutoHidden;
    private boolean iconAutoTransparent;
    private int hzBackIcon;
    private int hzBarBackground;
    private int hzBarTitleColor;
    private int hzRightIcon;
    private HzSDKListener hzSDKListener;

    public String getEvent() { return event; }

    public void setEvent(String event) { this.event = event; }

    public String getPositionKey() { return positionKey; }

    public void setPositionKey(String positionKey) { this.positionKey = positionKey; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public String getMobile() { return mobile; }

    public void setMobile(String mobile) { this.mobile = mobile; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getProvince() { return province; }

    public void setProvince(String province) { this.province = province; }

    public String getSex() { return sex; }

    public void setSex(String sex) { this.sex = sex; }

    public boolean getIconAutoPullOver() { return iconAutoPullOver; }

    public void setIconAutoPullOver(boolean iconAutoPullOver) { this.iconAutoPullOver = iconAutoPullOver; }

    public boolean getIconAutoHidden() { return iconAutoHidden; }

    public void setIconAutoHidden(boolean iconAutoHidden) { this.iconAutoHidden = iconAutoHidden; }

    public boolean getIconAutoTransparent() { return iconAutoTransparent; }

    public void setIconAutoTransparent(boolean iconAutoTransparent) { this.iconAutoTransparent = iconAutoTransparent; }

    public int getHzBackIcon() { return hzBackIcon; }

    public void setHzBackIcon(int hzBackIcon) { this.hzBackIcon = hzBackIcon; }

    public int getHzBarBackground() { return hzBarBackground; }

    public void setHzBarBackground(int hzBarBackground) { this.hzBarBackground = hzBarBackground; }

    public int getHzBarTitleColor() { return hzBarTitleColor; }

    public void setHzBarTitleColor(int hzBarTitleColor) { this.hzBarTitleColor = hzBarTitleColor; }

    public int getHzRightIcon() { return hzRightIcon; }

    public void setHzRightIcon(int hzRightIcon) { this.hzRightIcon = hzRightIcon; }

    public HzSDKListener getHzSDKListener() { return hzSDKListener; }

    public void setHzSDKListener(HzSDKListener hzSDKListener) { this.hzSDKListener = hzSDKListener; }
}
