/*
 * Sends one server request per execute call and turns the reply into a subclass callback. execute
 * asks the subclass for a body and wraps it with a request id and a RequestClient of app, session
 * and device details. It then encodes the packet with PacketCodec and posts it asynchronously to
 * getPath. The reply's state object decides the outcome. A success code parses the optional data
 * into getResponseType and calls onSuccess, and two session codes post reinitialization messages
 * to the host dispatcher. Every other failure, including encode, transport and parse failures,
 * calls onFail.
 */
package com.dranoto.smartlife.sdk.request.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.util.log.Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dranoto.smartlife.frame.protocol.PacketCodec;
import com.dranoto.smartlife.frame.net.api.protocol.Request;
import com.dranoto.smartlife.frame.protocol.RequestClient;
import com.dranoto.smartlife.frame.net.api.protocol.RequestPacket;
import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.net.api.protocol.Unit;
import com.dranoto.smartlife.sdk.device.ByteHexFormatter;
import com.dranoto.smartlife.sdk.device.Clock;
import com.dranoto.smartlife.sdk.device.DeviceInfo;
import com.dranoto.smartlife.sdk.device.LocationHelper;
import com.dranoto.smartlife.sdk.message.MsgDispatcher;
import com.dranoto.smartlife.sdk.net.AsyncHttpClient;
import com.dranoto.smartlife.sdk.net.ResponseCallback;
import com.dranoto.smartlife.sdk.database.ConfigStore;
import com.dranoto.smartlife.sdk.database.SdkSettings;
import com.dranoto.smartlife.sdk.data.database.ThirdpartyStore;
import com.dranoto.smartlife.codec.DigestUtil;
import com.dranoto.smartlife.codec.JsonUtil;

import java.util.Locale;

/**
 * 发送网络请求的任务基类
 * 此任务与网络有关
 */
public abstract class NetRequestTask extends BaseTask {

    public NetRequestTask(MsgDispatcher dispatcher) {
        super(dispatcher);
    }

    /**
     * 网络任务：准备好网络数据后，启动异步网络连接
     */
    @Override
    public final void execute() {

        // 获取网络请求体内容，子类必须实现此方法
        Request body = buildRequest();
        // A subclass that returns null gets onFail without any network call.
        if (body == null) {
            onFail();
            return;
        }

        // The shared counter is bumped so that two tasks started in the same millisecond still
        // hash different inputs.
        instanceCount++;
        String rnd = DeviceInfo.getMacAddress() + System.currentTimeMillis() + String.valueOf(instanceCount);
        // The request id is the MD5 of the MAC, the current time and the counter, concatenated as
        // text.
        String gid = DigestUtil.md5(rnd);

        RequestPacket packet = new RequestPacket();
        packet.requestId = gid;

        RequestClient client = new RequestClient();
        client.caller = "lope_sdk";
        client.pid = ConfigStore.getString("app_id", "");
        client.appId = ByteHexFormatter.getAppId();
        client.appName = ByteHexFormatter.getAppName();
        client.appVersion = ByteHexFormatter.getAppVersion();
        client.oid = SdkSettings.getInstance().getOid();
        client.thirdpartyId = ThirdpartyStore.getInstance().getThirdpartyId();
        client.timestamp = Clock.now();
        client.session = SdkSettings.getInstance().getSession();
        client.version = "1";
        client.platform = 1;
        client.model = LocationHelper.getModel();
        // Example: a 1080 by 1920 screen gives 1080*1920, with the short side first.
        client.resolution = String.format(Locale.ENGLISH, "%d*%d", DeviceInfo.getShortSide(), DeviceInfo.getLongSide());
        client.rom = LocationHelper.getOsVersion();
        client.api = LocationHelper.getSdkVersion();
        client.imei = DeviceInfo.getImei();
        client.imsi = DeviceInfo.getSubscriberId();
        client.serialNumber = LocationHelper.getSimSerial();
        client.mac = DeviceInfo.getMacAddress();
        client.btMac = DeviceInfo.getBluetoothAddress();
        client.network = getNetworkType(ByteHexFormatter.getContext());


        double[] location = LocationHelper.getInstance().getLastNetworkLocation();
        // With no last network location, the latitude and longitude fields keep their defaults.
        if (location != null) {
            client.latitude = location[0];
            client.longitude = location[1];
        }

        packet.client = client;
        packet.body = body;

        Logger.tag("NetTask").debug("NetTask run: " + getPath());

        // A null or empty encoding ends in onFail before any HTTP call.
        final byte[] data = PacketCodec.encode(packet, "lope_sdk", "APP_SECRET_PLACEHOLDER");
        if (data == null || data.length == 0) {
            onFail();
            return;
        }

        AsyncHttpClient httpClient = AsyncHttpClient.getInstance();
        // The outcome reaches the subclass only through this callback; execute itself returns
        // nothing.
        httpClient.execute(getPath(), data, new ResponseCallback() {
            @Override
            public void onSuccess(byte[] data) {
                // Each early return in this callback maps an empty, undecodable or state-less
                // reply to onFail.
                if (data == null || data.length == 0) {
                    onFail();
                    return;
                }

                // 服务器返回的结构体，数据待解析
                JsonElement element = PacketCodec.decode(data);
                if (element == null) {
                    onFail();
                    return;
                }

                // jp stands for JsonPacket
                JsonObject jp = element.getAsJsonObject();
                JsonElement state = jp.get("state");
                if (state == null) {
                    onFail();
                    return;
                }

                Unit status = JsonUtil.fromJsonElement(state, Unit.class);
                if (status == null) {
                    onFail();
                    return;
                }

                int code = status.code;
                // The state's type field acts as a sub-code. When it is nonzero and the message is
                // not blank, 40003 is also posted with that message, and the task still goes on to
                // succeed.
                int subCode = status.type;
                String message = status.message;

                switch (code) {
                    case 2000000:
                        if (subCode != 0) {
                            if (message != null && !message.trim().isEmpty()) {
                                host.sendMessageWithArgs(40003, 0, 0, message);
                            }
                        }
                        // 不是所有的响应都含返回数据!
                        JsonElement dataJson = jp.get("data");
                        Response body = null;
                        // A missing data field gives onSuccess a null body, but data that fails to
                        // parse into getResponseType ends in onFail instead.
                        if (dataJson != null) {
                            body = JsonUtil.fromJsonElement(dataJson, getResponseType());
                            if (body == null) {
                                onFail();
                                return;
                            }
                        }

                        // Qualified with NetRequestTask.this because the callback's own
                        // onSuccess(byte[]) hides the outer method of the same name.
                        NetRequestTask.this.onSuccess(status, body);
                        break;

                    case 3000002:
                        // 重新初始化
                        host.sendEmptyMessageDelayed(40001, 0L);
                        break;

                    case 3000012:
                        // 清除会话后重新初始化
                        host.sendEmptyMessageDelayed(40002, 0L);
                        break;

                    default:
                        // Any other state code fails the task.
                        onFail();
                }
            }

            @Override
            public void onFailure() {
                // Transport failures and errors both collapse into onFail, so a subclass cannot
                // tell them apart.
                NetRequestTask.this.onFail();
            }

            @Override
            public void onError() {
                NetRequestTask.this.onFail();
            }
        });
    }

    // 0：无网络，1：WiFi，2：2G，3：3G，4：4G，5：其他
    private int getNetworkType(Context context) {
        // Starts at 0, which is also the result when there is no ConnectivityManager or no
        // connected active network.
        int netType = 0;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return netType;
        }

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return netType;
        }

        // 5 covers connected networks that are neither Wi-Fi nor a recognized mobile subtype.
        netType = 5;
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = 1;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = networkInfo.getSubtype();
            String subTypeName = networkInfo.getSubtypeName();
            switch (nSubType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    netType = 2;
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    netType = 3;
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = 4;
                    break;
                default:
                    // Unlisted mobile subtypes fall back on their name. For example, one reported
                    // as WCDMA counts as 3, while any other name leaves 5.
                    if (subTypeName.equalsIgnoreCase("TD-SCDMA") || subTypeName.equalsIgnoreCase("WCDMA") || subTypeName.equalsIgnoreCase("CDMA2000")) {
                        netType = 3;
                    }
            }
        }
        return netType;
    }

    /**
     * 获取某个任务的接口路径
     */
    protected abstract String getPath();

    /**
     * 子类必须实现此方法：提供构造网络请求消息体的内容
     */
    protected abstract Request buildRequest();

    /**
     * 子类必须实现：提供响应数据的类型
     */
    protected abstract Class<? extends Response> getResponseType();

    /**
     * 子类必须实现：处理错误通知
     */
    protected abstract void onFail();

    /**
     * 子类必须实现：处理成功的网络响应
     *
     * @param status 响应状态
     * @param body   响应数据
     */
    protected abstract void onSuccess(Unit status, Response body);

}
