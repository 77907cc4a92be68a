package com.pelnovik.hezisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelnovik.hezisdk.b.H5;
import com.pelnovik.hezisdk.bean.HzSDKBean;
import com.pelnovik.hezisdk.d.a;
import com.pelnovik.hezisdk.enums.HzSDKPushType;
import com.pelnovik.hezisdk.httpClient.HzSDKHttpRequest;
import com.pelnovik.hezisdk.listener.HzSDKAppLinksListener;
import com.pelnovik.hezisdk.utils.b;
import com.pelnovik.hezisdk.utils.c;
import com.pelnovik.hezisdk.utils.e;
import com.pelnovik.hezisdk.utils.g;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide facade. appkey, channelId and useX5 are static, so every caller shares them.
 */
public class HzSDK {
    /**
     * Notification.Extras key
     */
    public static final String HZSDK_PUSH_MSG_ID = "com.huodonghezi.LeanCloud.MESSAGE_OPEN";

    /**
     * Same string as HZSDK_EXTRAS_MSG_OPEN, so both names match the same action.
     */
    public static final String HZSDK_EXTRAS_MSG = "com.huodonghezi.GeTui.MESSAGE_OPEN";

    public static final String HZSDK_EXTRAS_MSG_OPEN = "com.huodonghezi.GeTui.MESSAGE_OPEN";

    /**
     * Same string as HZSDK_PUSH_MSG_ID, so for this action the message id is read from an extras
     * key equal to the action name.
     */
    public static final String HZSDK_LEANCLOUD_EXTRAS_MSG_OPEN = "com.huodonghezi.LeanCloud.MESSAGE_OPEN";

    /**
     * Created eagerly at class load, so the constructor runs exactly once.
     */
    private static final HzSDK hzSDKInstance = new HzSDK();

    public static boolean useX5 = false;

    private Context context = null;

    public static String appkey = null;

    public static String channelId = null;

    private HzSDK() {
        // Runs at class load, so a value from configDomain is always written after this line.
        b.a = HzSDKHttpRequest.a(b.a);
    }

    /**
     * 获取HzSDK 单例
     *
     * @return HzSDK 实例
     */
    public static HzSDK getInstance() {
        return hzSDKInstance;
    }

    /**
     * 打开代码调试接口
     * <ul>
     * <li>打日志</li>
     * </ul>
     */
    public HzSDK openDebug(boolean enable) {
        e.a = enable;
        return this;
    }

    /**
     * 设置请求域名
     *
     * @return HzSDK 对象本身
     */
    public HzSDK configDomain(String domain) {
        // A null or empty domain is ignored and the previous value stays.
        if (!TextUtils.isEmpty(domain)) {
            b.a = domain;
        }
        return this;
    }

    /**
     * 开启崩溃监听
     */
    public void crashException(Context context) {
        // Only the first context is kept, as its application context. The handler below still
        // receives the context as passed.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        c.a()
                .a(context);
    }

    /**
     * <pre>设置 APPKEY
     * android</pre>
     */
    public void setAppkey(String appkey) {
        // Null or empty keys are ignored. The last non-empty key wins for the whole process.
        if (!TextUtils.isEmpty(appkey)) {
            HzSDK.appkey = appkey;
        }
    }

    /**
     * <pre>设置 channel
     * 具体推广渠道值，如应用市场、搜索引擎等</pre>
     */
    public void setChannelId(String channelId) {
        if (!TextUtils.isEmpty(channelId)) {
            HzSDK.channelId = channelId;
        }
    }

    /**
     * <pre>初始化 SDK</pre>
     */
    public void init(Context context) {
        init(context, false);
    }

    /**
     * <pre>初始化 SDK
     * 是否走 X5 内核由 {@link #useTencentX5(Boolean)} 决定</pre>
     */
    public void init(Context context, boolean flag) {
        this.context = context.getApplicationContext();
        // useX5 is read only here, so useTencentX5 must be called before init to take effect.
        if (useX5) {
            try {
                QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {

                    @Override
                    public void onViewInitFinished(boolean arg0) {
                        // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                        e.a("tentxun tbs init==>", " onViewInitFinished is " + arg0);
                    }

                    @Override
                    public void onCoreInitFinished() {
                    }
                });
            } catch (Exception e1) {
                e1.printStackTrace();
                e.a("tentxun tbs init error==>", "" + e1.getMessage());
            } catch (NoClassDefFoundError e1) {
                e.a("tentxun tbs init error==>", "are you sure had add TBS's library file to your project");
            }
        }
        getAppkey(context);
        a.a()
                .a(context);
    }

    public void initAnalysis(Context context) {
        com.pelnovik.hezisdk.e.a.b.a(context)
                .a();
    }

    /**
     * <pre> 是否选择使用腾讯 X5 内核
     * <p> 必须在 {@link #init(Context context)} 之前执行</pre>
     */
    public void useTencentX5(Boolean enable) {
        // The Boolean is unboxed, so passing null throws NullPointerException.
        HzSDK.useX5 = enable;
    }

    /**
     * 默认的打开活动接口
     * <p>请在需要打开活动的地方直接调用这个接口,内部会自动创建一个窗口来满足打开活动的需求.<br/>
     * <ul>
     * <li>HzSDKBean 内部的详细参数,请在代码注释里面查看<br/></li>
     * </ul>
     *
     * <p>关于 HzSDKBean 的一些具体的使用说明,请在{@link HzSDKBean}类的代码注释里面查看<br/>
     *
     * <table border="1" cellpadding="5" cellspacing="0" summary="authorization methods">
     * <tr>
     * <th>注册对象</th>
     * <th>本类响应接口</th>
     * <th>描述</th>
     * <th>备注</th>
     * </tr>
     * <tr>
     * <td>无</td>
     * <td>无</td>
     * <td>无</td>
     * <td>无</td>
     * </tr>
     * </table>
     *
     * @param context   必选   类型：Activity
     *                  <p>建议使用当前最顶层的 Activity
     * @param hzSDKBean 必选   类型： HzSDKBean 见 {@link HzSDKBean}
     * @see HzSDKBean
     */
    public void trigger(Activity context, HzSDKBean hzSDKBean) {
        triggerWithViewGroup(context, null, 0, 0, hzSDKBean);
    }

    /**
     * 在指定的父视图中打开活动,主要用于将打开活动的按钮推到界面外.
     *
     * <p>这个接口打开活动的方式与 {@link #trigger(Activity, HzSDKBean)} 接口一致,<br/>
     * 唯一的区别是在于 {parentViewGroup} 参数. <br/>
     * <p> <a href="#{@link #trigger(Activity, HzSDKBean)}">打开活动接口</a>
     *
     * <p>使用这个接口,SDK 会初始化一个窗口,挂载到传入的 {parentViewGroup} 参数上去.<br/>
     *
     * <B>注意! ! !</B> <br/>
     * 用于传递给 SDK 作为 {parentViewGroup} 的容器类型只能是
     * <p>1. {@link FrameLayout} </p>
     * <p>2. {@link RelativeLayout} </p>
     *
     * <table border="1" cellpadding="5" cellspacing="0" summary="authorization methods">
     * <tr>
     * <th>注册对象</th>
     * <th>本类响应接口</th>
     * <th>描述</th>
     * <th>备注</th>
     * </tr>
     * <tr>
     * <td>无</td>
     * <td>无</td>
     * <td>无</td>
     * <td>无</td>
     * </tr>
     * </table>
     *
     * @param context         必选   类型：Activity
     *                        <p> 当前最顶层的 Activity
     * @param parentViewGroup 必选   类型：
     *                        <p> <li>{@link FrameLayout}   </li>
     *                        <p> <li>{@link RelativeLayout}  </li>
     *                        <p> 用于装载 SDK 窗口的父容器
     * @param xOffset         必选   类型：int
     *                        <p> 窗口相对父容器的水平扭转量
     * @param yOffset         必选   类型：int
     *                        <p> 窗口相对父容器的垂直扭转量
     * @param hzSDKBean       必选   类型： HzSDKBean 见 {@link HzSDKBean}
     *                        <p><b> hzSDKBean 在实例化的时候,务必传UserName,mobile,如果你不想作为 HzSDKBean 的实例对象,你可以直接使用其子类实例 User.</b>
     * @see HzSDKBean
     * @see #trigger(Activity, HzSDKBean)
     */
    public void triggerWithViewGroup(Activity context, final ViewGroup parentViewGroup, int xOffset, int yOffset, HzSDKBean hzSDKBean) {
        // A null bean fails fast. The parent may be null: trigger passes null with offsets 0, 0.
        if (hzSDKBean == null) {
            throw new NullPointerException("HzSDKBean is null");
        }
        if (parentViewGroup != null) {
            // Subclasses of either layout also pass the check.
            if (parentViewGroup instanceof FrameLayout || parentViewGroup instanceof RelativeLayout) {
                // do nothing
            } else {
                throw new IllegalArgumentException("ViewGroup must be FrameLayout or RelativeLayout");
            }
        }
        a.a().a(context, hzSDKBean, parentViewGroup, xOffset, yOffset);
    }

    /**
     * <pre>配置 pushId 与通道类型 </pre>
     *
     * @param pushId 必选 类型：String <p>当前推送到达用户设备识别码
     * @param channel 必选 类型：int<p>{@link HzSDKPushType#getType()}
     * @see HzSDKPushType
     */
    public void configWithPushRegisterIdAndPlatform(String pushId, int channel) {
        if (!TextUtils.isEmpty(pushId)) {
            a.a()
                    .a(pushId, channel);
        }
    }

    /**
     * <pre>推送消息统计 </pre>
     *
     * @param pushId 必选 类型：String <p>当前推送到达用户设备识别码
     * @param channel 必选 类型：int<p>{@link HzSDKPushType#getType()}
     * @see HzSDKPushType
     */
    public void statisticPushMsg(String pushId, int channel) {
        // Uses the context stored by init or crashException; before either runs it is null.
        com.pelnovik.hezisdk.e.a.b.a(context)
                .a(pushId, channel, "received");
    }

    /**
     * 极光推送的消息统计配置
     *
     * <ul>
     * <li>核心处理方式与活动弹窗一致</li>
     * <li>区分消息点击的 ACTION</li>
     * <li>利用推送消息的 id 做消息的点击统计</li>
     * </ul>
     *
     * @param context    用于初始化推送的上下文对象
     * @param intent     用于初始化推送的意图对象
     * @param hzSDKBean  用于处理参数的数据模型
     */
    public boolean dealWithNotifyMessage(Context context, Intent intent, HzSDKBean hzSDKBean) {
        // Returns false for a null intent, an empty or unknown action, or missing extras.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // JPush clicks are recorded under the JPush message id. The payload comes from
                // JPush's extra key.
                if (action.equals("cn.jpush.android.intent.NOTIFICATION_OPENED")) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        String msgId = bundle.getString("cn.jpush.android.MSG_ID");
                        //推送点击统计
                        com.pelnovik.hezisdk.e.a.b.a(context)
                                .a(msgId, HzSDKPushType.JPush.getType(), "click");

                        return dealWithMsg(context, bundle.getString("cn.jpush.android.EXTRA"), hzSDKBean);
                    }
                } else if (action.equals(HZSDK_EXTRAS_MSG) || action.equals(HZSDK_LEANCLOUD_EXTRAS_MSG_OPEN)) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // If the key is absent, msgId stays null and the click is still recorded.
                        String msgId = null;
                        if (bundle.containsKey(HZSDK_PUSH_MSG_ID)) {
                            msgId = bundle.getString(HZSDK_PUSH_MSG_ID);
                        }
                        // The outer check guarantees one branch below matches, so -1 is never
                        // sent.
                        int pushType = -1;
                        if (action.equals(HZSDK_EXTRAS_MSG)) {
                            pushType = HzSDKPushType.GeTui.getType();
                        } else if (action.equals(HZSDK_LEANCLOUD_EXTRAS_MSG_OPEN)) {
                            pushType = HzSDKPushType.LeanCloud.getType();
                        }
                        //推送点击统计
                        com.pelnovik.hezisdk.e.a.b.a(context)
                                .a(msgId, pushType, "click");

                        // For both GeTui and LeanCloud, the payload is read under the key equal to
                        // HZSDK_EXTRAS_MSG.
                        return dealWithMsg(context, bundle.getString(HZSDK_EXTRAS_MSG), hzSDKBean);
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取到了打开活动类的全名,打开对应的活动界面
     */
    private boolean dealWithMsg(Context context, String json, HzSDKBean hzSDKBean) {
        // The payload must be JSON, and a link takes precedence over a class token. Returns false
        // for an empty payload, bad JSON, or a token without a bean carrying both user name and
        // mobile.
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                String classString = jsonObject.optString("hzsdk_activity_token");
                String url = jsonObject.optString("hzsdk_iscustome_link");
                if (!TextUtils.isEmpty(url)) {
                    if (hzSDKBean != null) {
                        // Zero means "not set", so only non-zero values replace the earlier
                        // styling.
                        if (hzSDKBean.getHzBackIcon() != 0) {
                            a.c = hzSDKBean.getHzBackIcon();
                        }
                        if (hzSDKBean.getHzBarBackground() != 0) {
                            a.d = hzSDKBean.getHzBarBackground();
                        }
                        if (hzSDKBean.getHzRightIcon() != 0) {
                            a.e_2 = hzSDKBean.getHzRightIcon();
                        }
                        if (hzSDKBean.getHzBarTitleColor() != 0) {
                            a.f_2 = hzSDKBean.getHzBarTitleColor();
                        }
                    }
                    Intent intent = new Intent(context, H5.class);
                    if (!com.pelnovik.hezisdk.e.a.b.a_3.get()) {
                        intent.putExtra("hzsdk_push_index", g.d(context));
                    }
                    intent.putExtra("url", url);
                    // NEW_TASK allows starting from a non-Activity context. CLEAR_TOP reuses an
                    // existing H5 screen in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    return true;
                } else if (!TextUtils.isEmpty(classString)) {
                    if (hzSDKBean != null && !TextUtils.isEmpty(hzSDKBean.getUserName()) && !TextUtils.isEmpty(hzSDKBean.getMobile())) {
                        hzSDKBean.setEvent(classString);
                        a.a().b(context, hzSDKBean);
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 终止一切后台任务,该方法一般用于应用处于后台的情况下,停止活动三连轰炸
     */
    public void stopShow() {
        a.a().b();
    }

    /**
     * 获取推荐的 Banner 列表
     */
    public List<com.pelnovik.hezisdk.bean.a> getBannerData(Context context, HzSDKBean hzSDKBean) {
        return a.a().a(context, hzSDKBean);
    }

    public void onActivityResume(Context context) {
    }

    public void onActivityPause(Context context) {
    }

    /**
     * 获取 SDK 版本
     */
    public String getSDKVersion() {
        return "2.6.3";
    }

    /**
     * 初始化 Applinks
     */
    public void initDeepLinks(Context context, HzSDKAppLinksListener appLinksListener) {
        new com.pelnovik.hezisdk.a.a().a(context, appLinksListener);
    }

    /**
     * 打开推荐活动
     */
    public void openActivityWithToken(Context context, HzSDKBean hzSDKBean) {
        // Only the bean is checked; context is passed on as given.
        if (hzSDKBean == null) {
            throw new NullPointerException("hzSDKBean or event must not null");
        } else {
            a.a().b(context, hzSDKBean);
        }
    }


    /**
     * 分享成功汇报接口
     */
    public void requestShareCallBack(Context context, String shareSuccess, String id) {
        a.a().a(context, shareSuccess, id);
    }

    /**
     * 获取Banner列表
     */
    public String getBannerList(Context context) {
        return a.a().d(context);
    }

    /**
     * 网络请求
     *
     * @param url 子地址
     * @param map 参数
     * @return json串
     */
    public String doHzSDKRequest(String url, HashMap<String, String> map) {
        return a.a().a(url, map, true);
    }

    public String getAppkey(Context context) {
        // With no context, returns the cached key without any lookup, possibly null.
        if (context == null) {
            return appkey;
        }
        // Lookup order is the cached key, then g.e(context), then the stored "appKey" entry. The
        // first non-empty value is cached, and a null map leaves it unset.
        if (TextUtils.isEmpty(appkey)) {
            appkey = g.e(context);
        }
        if (TextUtils.isEmpty(appkey)) {
            Map<String, String> maps = com.pelnovik.hezisdk.database.a.a(context)
                    .a(null, null);
            if (maps != null) {
                appkey = maps.get("appKey");
            }
        }
        return appkey;
    }

    /**
     * Events依赖于Activity的页面,请将统计代码加在每个Activity的 onResume() 方法中.
     *
     * @param pageName 页面名称
     */
    public void onPageStart(String pageName) {
        com.pelnovik.hezisdk.e.a.b.a(context)
                .a(pageName);
    }

    /**
     * Events依赖于Activity的页面,请将统计代码加在每个Activity的 onPause() 方法中
     *
     * @param pageName 页面名称
     */
    public void onPageEnd(String pageName) {
        com.pelnovik.hezisdk.e.a.b.a(context)
                .b(pageName);
    }

    /**
     * 在用户应用进入后台的时候,需要调用该方法
     */
    public void onAppExit() {
        com.pelnovik.hezisdk.e.a.b.a(context)
                .b();
    }

    /**
     * 开关用户行为统计
     */
    public void setAutoStatistics(boolean enable) {
        com.pelnovik.hezisdk.e.a.b.a(context)
                .a(enable);
    }

    /**
     * 根据appkey获取合子的基本配置
     */
    public String getAppkey(Context context, HashMap<String, String> map) {
        return a.a()
                .a(context, map);
    }

    /**
     * 配置appkey
     */
    public void configAppkey(String appkey) {
        // An empty key is ignored. Otherwise the key is stored and a.a().a(context) runs again
        // with the stored context, which is null before init.
        if (!TextUtils.isEmpty(appkey)) {
            HzSDK.appkey = appkey;
            a.a()
                    .a(context);
        }
    }
}
