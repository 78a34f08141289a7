/*
 * Decides which activity popups to show for a game event and shows them as web dialogs.
 * requestActiveData checks the event's on/off flag in the init info's tip_status. It then posts a
 * signed request with game, channel and user fields to the popup API and walks the returned list
 * in reverse order. For each visible entry it works out a remaining show count from CacheHelper,
 * builds the page URL with user parameters, shows an ActiveDialog in the calling Activity and
 * stores the count minus one. The singleton keeps the last event name and count in fields until
 * destroy drops the instance.
 */
package com.zensatra.sdk.manager;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.text.TextUtils;

import com.zensatra.common.log.JLog;
import com.zensatra.common.net.HttpClient;
import com.zensatra.common.net.HttpClientError;
import com.zensatra.common.utils.CacheHelper;
import com.zensatra.common.utils.JsonHelper;
import com.zensatra.common.utils.Utils;
import com.zensatra.sdk.core.JZAPI;
import com.zensatra.sdk.core.JZInfo;
import com.zensatra.sdk.entity.ActiveEntity;
import com.zensatra.sdk.entity.InitEntity;
import com.zensatra.sdk.entity.PopupEntity;
import com.zensatra.sdk.entity.UserEntity;
import com.zensatra.sdk.widget.ActiveDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupManager implements IManager {

    public static String TAG = "PopupManager";
    private static PopupManager instance;

    /**
     * Fragment tag used each time an ActiveDialog is shown.
     */
    public static String POPUP_DIALOG_MARK = "active_dialog";
    /**
     * Popup type codes are 1-based positions in the tip_status string, and each also selects the
     * event_name sent to the server and used in per-user count keys.
     */
    public static final int POPUP_TYPE_XT = 1;
    public static final int POPUP_TYPE_PAY = 2;
    public static final int POPUP_TYPE_LEVELUP = 3;
    public static final int POPUP_TYPE_LOGIN = 4;
    public static final int POPUP_TYPE_REG = 5;
    public static final int POPUP_TYPE_INIT = 6;
    /**
     * Remaining show count for the entry being processed; written inside the response callback and
     * reused from one entry to the next.
     */
    private int popupNum;
    /**
     * Last event name chosen from the popup type; it is kept between calls, so a num outside 1 to
     * 6 reuses the value an earlier call left.
     */
    private String event_name = "";

    /**
     * Cache key prefixes that are joined with a template id and hold the total count and the show
     * mode last seen for that template.
     */
    public static final String POPUP_NUM = "popup_num";
    public static final String POPUP_TYPE = "popup_type";

    private PopupManager() {
    }

    /**
     * Lazily creates the single instance; after destroy the next call builds a fresh one with
     * empty state.
     */
    public static PopupManager getInstance() {
        if (instance == null) {
            instance = new PopupManager();
        }
        return instance;
    }

    //活动弹窗
    public void requestActiveData(final Context context, int num) {
        // Nothing is requested when the init data or its tip_status flags are missing.
        InitEntity initInfo = JZInfo.getInstance().getInitInfo();
        if (initInfo == null || TextUtils.isEmpty(initInfo.getTip_status())) {
            return;
        }
        //活动弹窗数据
        String tipStates = initInfo.getTip_status();//根据tip_status来获取对应参数状态（0关闭，1开启）
        if (TextUtils.isEmpty(tipStates)) {
            return;
        }

        // num is a 1-based index into tip_status, one character per popup type; e.g. num 2 with
        // tip_status "101" reads "0" and returns without any request.
        String onOff = tipStates.substring(num - 1, num);
        JLog.d(TAG, "requestActiveData num:" + num + ">>>>tip_status:" + tipStates + ">>>>>>>>>onOff:" + onOff);
        //对应状态为关闭时不弹窗
        if (onOff.equals("0")) {
            return;
        }

        switch (num) {
            case POPUP_TYPE_XT:
                event_name = "xt";
                break;
            case POPUP_TYPE_PAY:
                event_name = "pay";
                break;
            case POPUP_TYPE_LEVELUP:
                event_name = "levelup";
                break;
            case POPUP_TYPE_LOGIN:
                event_name = "login";
                break;
            case POPUP_TYPE_REG:
                event_name = "reg";
                break;
            case POPUP_TYPE_INIT:
                event_name = "init";
                break;
            default:
                break;
        }
        // Copied into a final local so the callback builds its cache keys from this call's event,
        // even if a later call rewrites the field before the response arrives.
        final String eventName = event_name;
        // Request body holds the game id, popup template, channel type and event, plus cgid, order
        // id, uid and role id only when they are known.
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("gid", initInfo.getGid());
        map.put("template_id", initInfo.getPopups_template_id());
        map.put("ctype", JZInfo.getInstance().getChannelInfo().getCtype());
        map.put("event_name", event_name);

        // 拓展字段，包含app信息
        ActiveEntity.ExtBean extBean = new ActiveEntity.ExtBean();
        extBean.setSdk_ver("1.1.9.08");//SDKVER
        map.put("ext", JsonHelper.bean2json(extBean));

        String cgid = CacheHelper.getInstance().getCgid();
        if (!TextUtils.isEmpty(cgid)) {
            map.put("cgid", cgid);
        }

        final UserEntity userInfo = JZInfo.getInstance().getUserInfo();
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getMhtOrderNo())) {
            map.put("order_id", userInfo.getMhtOrderNo());
        }
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getUid())) {
            map.put("uid", userInfo.getUid());
        }
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getRoleid())) {
            map.put("role_id", userInfo.getRoleid());
        }

        // The signature is the MD5 of the formatted parameter string with a fixed suffix appended;
        // sign is added to the map only afterward, so it is not part of the signed text.
        String urlParam = Utils.formatUrlParam(map, "utf-8", true);
        String sign = Utils.encodeToMD5(urlParam + "+YOUR_SIGN_KEY");
        map.put("sign", sign);
        JLog.d(TAG, "requestActiveData params:" + map.toString());
        // The response is handled in the callback below; context must be an Activity for the
        // dialog step to succeed.
        HttpClient.getInstance().httpPost(context, JZAPI.API_POPUP, map, new HttpClient.HttpResponseListener() {
            @Override
            public void onSucceed(Object data) {
                JLog.d(TAG, "data:" + data.toString());
                PopupEntity popupEntity = JsonHelper.json2bean(data.toString(), PopupEntity.class);
                // Only a status of 200 is acted on; any other response is dropped without logging.
                if (popupEntity.getStatus() == 200) {
                    //逆序输出
                    List<PopupEntity.DataBean> popups = popupEntity.getData();
                    // Reversing the list in place makes the entry the server sent last be checked
                    // and shown first.
                    Collections.reverse(popups);//逆转：
                    for (int i = 0; i < popups.size(); i++) {
                        //遍历当前优先级多条弹窗
                        final PopupEntity.DataBean popupEntityData = popups.get(i);
                        // Entries the server marks hidden are skipped without touching any counts.
                        if (!popupEntityData.isIs_show()) {
                            continue;
                        }
                        String times = popupEntityData.getTimes();
                        int times_ways = popupEntityData.getTimes_ways();//活动类型弹出的模式, 1:一天一次
                        String serDate = popupEntityData.getDate();
                        String template_id = popupEntityData.getTemplate_id();

                        //次数处理,只对游客和当前登录的一个账号来控制
                        boolean isLogined = JZInfo.getInstance().getIsLogined();
                        // A times value of "0" means no limit, so the whole count block is skipped
                        // and nothing is stored after showing; an empty times counts as zero and
                        // so is skipped below.
                        if (!TextUtils.equals(times, "0")) {
                            int allNum = 0;
                            if (!TextUtils.isEmpty(times)) {
                                allNum = Integer.parseInt(times);//当前优先级的弹窗弹出的次数,0:每人不限次数
                            }

                            // The remaining count is kept per uid, event and template for a
                            // logged-in user and per template for a guest; the stored value
                            // defaults to allNum on first use.
                            if (isLogined) {
                                //当前需要弹得次数
                                popupNum = CacheHelper.getInstance().getPopupNum(userInfo.getUid() + eventName + popupEntityData.getTemplate_id(), allNum);
                            } else {
                                popupNum = CacheHelper.getInstance().getInitPopupNum("init_popup" + popupEntityData.getTemplate_id(), allNum);
                            }

                            //一天一次
                            String popupDate = CacheHelper.getInstance().getPopupDate("date" + template_id, "");
                            JLog.d(TAG, "popupType popupDate:" + popupDate + ">>>" + serDate);
                            // In once-a-day mode (times_ways 1), a server date that differs from
                            // the stored one refills the count and records the new date. Example:
                            // times "3" shown twice today leaves 1, and tomorrow's date resets it
                            // to 3.
                            if (times_ways == 1) {
                                if (TextUtils.isEmpty(popupDate) || !TextUtils.equals(popupDate, serDate)) {
                                    popupNum = allNum;
                                    CacheHelper.getInstance().setPopupDate("date" + template_id, serDate);
                                }
                            }

                            //活动类型弹出的模式  是否改变
                            int ways = CacheHelper.getInstance().getPopupNum(POPUP_TYPE + template_id, 0);
                            JLog.d(TAG, "popupType ways:" + ways + ">>>" + times_ways);
                            if (ways != times_ways) {
                                popupNum = allNum;
                                CacheHelper.getInstance().setPopupNum(POPUP_TYPE + template_id, times_ways);
                            }

                            //次数处理,只对游客和当前登录的一个账号来控制
                            int nums = CacheHelper.getInstance().getPopupNum(POPUP_NUM + template_id, 0);
                            JLog.d(TAG, "popupType allNum:" + nums + ">>>" + allNum);
                            if (nums != allNum) {
                                popupNum = allNum;
                                CacheHelper.getInstance().setPopupNum(POPUP_NUM + template_id, allNum);
                            }

                            // Entries whose count is used up get no dialog.
                            if (popupNum < 1) {
                                continue;
                            }
                        }

                        String size_x = popupEntityData.getSize_x();
                        String size_y = popupEntityData.getSize_y();
                        // Dialog size defaults to 0.35 by 0.85; server sizes are percentages, so
                        // size_x "50" becomes 0.5.
                        float x = 0.35f;
                        float y = 0.85f;
                        if (!TextUtils.isEmpty(size_x)) {
                            x = Float.parseFloat(size_x) / 100;
                        }

                        if (!TextUtils.isEmpty(size_y)) {
                            y = Float.parseFloat(size_y) / 100;
                        }

                        // When url is empty the content field serves as the address; an entry with
                        // neither gets no dialog.
                        String url = popupEntityData.getUrl();
                        if (TextUtils.isEmpty(url)) {
                            url = popupEntityData.getContent();
                        }

                        if (!TextUtils.isEmpty(url)) {
                            // A separate map of user and channel fields is appended to the page
                            // URL, and the redirect text is then joined with "&" as it stands.
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("gid", initInfo.getGid());
                            String cgid = CacheHelper.getInstance().getCgid();
                            if (!TextUtils.isEmpty(cgid)) {
                                map.put("cgid", cgid);
                            }
                            final UserEntity userInfo = JZInfo.getInstance().getUserInfo();
                            if (userInfo != null) {
                                map.put("uid", userInfo.getUid());
                                map.put("username", userInfo.getUsername());
                                map.put("token", userInfo.getToken());
                            }
                            map.put("ctype", JZInfo.getInstance().getChannelInfo().getCtype());
                            map.put("sdk_ver", "1.1.9.08");

                            url = HttpClient.getAppendUrl(url, map);
                            if (!TextUtils.isEmpty(popupEntityData.getRedirect())) {
                                url += "&" + popupEntityData.getRedirect();
                            }

                            JLog.d(TAG, "x:" + x + ">>>>>y:" + y + ">>>>>url:" + url);
                            // Pending fragment transactions are flushed first so isAdded reflects
                            // the current state. Any exception, including a context that is not an
                            // Activity, moves on to the next entry without using up a show.
                            try {
                                ActiveDialog activeDialog = ActiveDialog.newInstance(context, url, x, y, popupEntityData.isCancelable());
                                FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
                                fragmentManager.executePendingTransactions();
                                if (!activeDialog.isAdded()) {
                                    activeDialog.show(fragmentManager, POPUP_DIALOG_MARK);
                                }
                            } catch (Exception e) {
                                continue;
                            }

                            //更新次数，0：每人不限次
                            if (!TextUtils.equals(times, "0")) {
                                //针对每个用户不同多弹出次数
                                if (isLogined) {
                                    // After a dialog is shown the count is lowered by one and
                                    // saved under the same key it was read from; e.g. 3 becomes 2,
                                    // and at 0 the entry is skipped next time.
                                    CacheHelper.getInstance().setPopupNum(userInfo.getUid() + eventName + popupEntityData.getTemplate_id(), popupNum - 1);
                                } else {
                                    CacheHelper.getInstance().setInitPopupNum("init_popup" + popupEntityData.getTemplate_id(), popupNum - 1);
                                }
                            }

                        }
                    }
                }
            }

            @Override
            public void onFailed(HttpClientError httpClientError) {
                // A network failure is only logged, and no popup is shown.
                JLog.d(TAG, "data onFailed:" + httpClientError.messages);
            }
        });

    }


    @Override
    public void destroy() {
        // Dropping the singleton means event_name and popupNum start over on the next getInstance
        // call.
        instance = null;
    }
}
