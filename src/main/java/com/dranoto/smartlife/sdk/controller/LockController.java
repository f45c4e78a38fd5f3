/*
 * Runs a Bluetooth lock session on one message handler: scanning for nearby locks, authorising a
 * lock by MAC or id from the local cache, connecting, syncing blacklisted cards, opening and
 * disconnecting, plus shake-to-vibrate. The LockDriver reports back through the LockCallback
 * methods, which mostly post messages so that each step runs inside handleMessage. There the int
 * state field moves from STATE_NONE through scan or auth, connect and open, and back to STATE_NONE
 * on disconnect. Outcomes reach the app through LopeManager's stateListener, and each open attempt
 * is kept as an Access record saved through LockService.
 */
package com.dranoto.smartlife.sdk.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.util.log.Logger;
import com.dranoto.smartlife.frame.model.Access;
import com.dranoto.smartlife.frame.model.BlackCard;
import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.sdk.handler2.BaseHandler;
import com.dranoto.smartlife.sdk.handler2.ControllerHost;
import com.dranoto.smartlife.sdk.database.AccessCache;
import com.dranoto.smartlife.sdk.data.local.AccountStore;
import com.dranoto.smartlife.sdk.database.BlackCardCache;
import com.dranoto.smartlife.sdk.database.ConfigStore;
import com.dranoto.smartlife.sdk.database.LockCache;
import com.dranoto.smartlife.sdk.lock.Const;
import com.dranoto.smartlife.sdk.lock.LockCallback;
import com.dranoto.smartlife.sdk.lock.LockDriver;
import com.dranoto.smartlife.sdk.lock.LopeBleLockStrategy;
import com.dranoto.smartlife.sdk.request.PullByMacRequest;
import com.dranoto.smartlife.sdk.request.task.BaseTask;
import com.dranoto.smartlife.sdk.service.LockService;
import com.dranoto.smartlife.sdk.device.Clock;
import com.dranoto.smartlife.sdk.device.ShakeDetector;
import com.stats.core.EventTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class LockController extends BaseHandler implements ShakeDetector.OnShakeListener, LockCallback {
	private static final String LOG_TAG = "LockController";

	// 消息类型
	private static final int MSG_SHAKE_START = 50001;
	private static final int MSG_SHAKE_STOP = 50002;
	/**
	 * handleMessage switches on these codes, and every code it handles is also passed to
	 * registerMessageType in onInit, so a new code belongs in both places.
	 */
	private static final int MSG_CONFIG_SHAKE_ENABLE = 2001;
	private static final int MSG_OPEN_BLUETOOTH = 2002;
	private static final int MSG_OPEN_LOCK = 2003;
	private static final int MSG_SCAN_LOCK = 2004;
	private static final int MSG_LOCK_SCANNED = 2006;
	private static final int MSG_LOCK_SCAN_DETECTED = 2007;
	private static final int MSG_LOCK_SCAN_FAIL = 2008;
	private static final int MSG_LOCK_STOP_SCAN = 2009;
	private static final int MSG_LOCK_CONNECTING_REQ = 2010;
	private static final int MSG_LOCK_CONNECT_CMD = 2011;
	private static final int MSG_LOCK_CONNECTED = 2012;
	private static final int MSG_LOCK_OPENING_REQ = 2013;
	private static final int MSG_LOCK_OPEN_TIMEOUT = 2014;
	private static final int MSG_LOCK_OPENED = 2015;
	private static final int MSG_LOCK_OPEN_FAILED = 2016;
	private static final int MSG_LOCK_DISCONNECT_REQ = 2017;
	private static final int MSG_LOCK_DISCONNECT_CMD = 2018;
	private static final int MSG_LOCK_DISCONNECTED = 2019;
	private static final int MSG_LOCK_AUTH = 2020;
	private static final int MSG_LOCK_AUTH_TEST = 2021;
	private static final int MSG_REGISTER_LOCK = 2022;
	private static final int MSG_SET_TIME_IN_PEER = 2023;
	private static final int MSG_STOP_LOCK = 2024;
	private static final int MSG_SET_LOCK_SET = 2050;
	private static final int MSG_SET_LOCK_SET_SUCCESS = 2051;
	private static final int MSG_SET_LOCK_SET_FAIL = 2052;
	private static final int MSG_LOCK_PULL = 2053;
	private static final int MSG_LOCK_PULL_SUCCESS = 2054;
	private static final int MSG_LOCK_PULL_FAIL = 2055;
	private static final int MSG_LOCK_REMOVE_TAG_ACTION = 2059;
	private static final int MSG_LOCK_REMOVE_TAG_DONE = 2060;
	private static final int MSG_CLEAR_TAGS_STEP = 2061;
	private static final int MSG_INIT_ADD_TAGS = 2100;
	private static final int MSG_ACCESS_RECORDED = 3001;
	private static final int MSG_ACCESS_UPLOAD = 3002;
	private static final int MSG_ACCESS_UPLOAD_DONE = 3003;
	private static final int MSG_ACCESS_UPLOAD_FAIL = 3004;

	// 锁的状态
	private static final int STATE_NONE = 0;
	/**
	 * The values follow the order of an open attempt: auth, connect, connected, open, opened. A
	 * scan uses only STATE_SCAN_REQ, and a disconnect returns to STATE_NONE.
	 */
	private static final int STATE_SCAN_REQ = 1;
	private static final int STATE_AUTH_REQ = 2;
	private static final int STATE_CONNECT_REQ = 3;
	private static final int STATE_CONNECT_DONE = 4;
	private static final int STATE_OPEN_REQ = 5;
	private static final int STATE_OPEN_DONE = 6;

	/**
	 * Android reads a vibration pattern as alternating off/on times, so this waits 100 ms, buzzes
	 * 400 ms, pauses 100 ms and buzzes 300 ms.
	 */
	private static final long[] vibratePattern = new long[]{100, 400, 100, 300};

	/**
	 * Called by the ShakeDetector on each shake. It plays the pattern once, because a repeat index
	 * of -1 means no repeat.
	 */
	@Override
	public final void onShake() {
		vibrator.vibrate(vibratePattern, -1);
	}

	// 锁的通讯接口
	private LockDriver lockStrategy;
	private Vibrator vibrator;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * MACs already reported in the current scan, compared case-insensitively in onDeviceDetected.
	 * It is cleared when a scan starts.
	 */
	private List<String> scannedMacs = new ArrayList<>();
	// 扫描到的设备
	private List<Lock> locks = new ArrayList<>();
	// 要连接、开启的蓝牙锁信息
	private Lock lock;
	/**
	 * MAC from the last MSG_LOCK_AUTH. It is kept so that a successful pull of lock data can
	 * replay the auth for the same lock.
	 */
	private String currentMac;

	//是否在开锁过程中
	private boolean opening = false;
	//是否已请求拉取锁信息
	private boolean pendingUnlock = false;

	/**
	 * Record of the current open attempt. It is created lazily on MSG_OPEN_LOCK and set back to
	 * null once recordAccessResult saves it, so the next attempt starts a fresh record.
	 */
	private Access access;

	// 当前的锁的状态
	private int state = 0;

	// 扫描设备超时时长
	private int scanTimeout = 10 * 1000;

	// 开关摇一摇
	private ShakeDetector shakeController;

	/**
	 * Mirrors the persisted "shake_enable" flag. MSG_SHAKE_START and MSG_SHAKE_STOP act only while
	 * it is true.
	 */
	private boolean shakeEnabled = false;

	/**
	 * Start times used to report connect and open durations to EventTracker and the log.
	 */
	private long connectStartTime;
	private long openStartTime;

	/**
	 * Wires the driver, the shake detector and the vibrator. Setting the detector's listener to
	 * this routes shakes to onShake.
	 */
	public LockController(ControllerHost host) {
		super(host);
		lockStrategy = new LopeBleLockStrategy(getContext());
		shakeController = new ShakeDetector(host.context);
		shakeController.listener = this;
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Registers every message code, hooks the Bluetooth state broadcast, gives the driver this
	 * object as its callback, and restarts shake detection if it was left enabled.
	 */
	@Override
	public final void onInit() {
		registerMessageType(MSG_SHAKE_START);
		registerMessageType(MSG_SHAKE_STOP);
		registerMessageType(MSG_CONFIG_SHAKE_ENABLE);
		registerMessageType(MSG_OPEN_LOCK);
		registerMessageType(MSG_STOP_LOCK);
		registerMessageType(MSG_OPEN_BLUETOOTH);
		registerMessageType(MSG_SCAN_LOCK);
		registerMessageType(MSG_LOCK_SCANNED);
		registerMessageType(MSG_LOCK_SCAN_DETECTED);
		registerMessageType(MSG_LOCK_SCAN_FAIL);
		registerMessageType(MSG_LOCK_CONNECTING_REQ);
		registerMessageType(MSG_LOCK_CONNECTED);
		registerMessageType(MSG_LOCK_OPENING_REQ);
		registerMessageType(MSG_LOCK_OPENED);
		registerMessageType(MSG_LOCK_STOP_SCAN);
		registerMessageType(MSG_LOCK_DISCONNECT_REQ);
		registerMessageType(MSG_LOCK_DISCONNECT_CMD);
		registerMessageType(MSG_LOCK_DISCONNECTED);
		registerMessageType(MSG_LOCK_OPEN_FAILED);
		registerMessageType(MSG_SET_LOCK_SET);
		registerMessageType(MSG_SET_LOCK_SET_SUCCESS);
		registerMessageType(MSG_SET_LOCK_SET_FAIL);
		registerMessageType(MSG_LOCK_PULL);
		registerMessageType(MSG_LOCK_PULL_SUCCESS);
		registerMessageType(MSG_LOCK_PULL_FAIL);
		registerMessageType(MSG_LOCK_AUTH);
		registerMessageType(MSG_LOCK_AUTH_TEST);
		registerMessageType(MSG_REGISTER_LOCK);
		registerMessageType(MSG_SET_TIME_IN_PEER);
		registerMessageType(MSG_INIT_ADD_TAGS);
		registerMessageType(MSG_LOCK_REMOVE_TAG_ACTION);
		registerMessageType(MSG_LOCK_REMOVE_TAG_DONE);    // 删除完成
		registerMessageType(MSG_CLEAR_TAGS_STEP);
		registerMessageType(MSG_ACCESS_UPLOAD);
		registerMessageType(MSG_ACCESS_UPLOAD_DONE);
		registerMessageType(MSG_ACCESS_UPLOAD_FAIL);
		registerMessageType(MSG_ACCESS_RECORDED);

		registerStateReceiver();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If initialisation fails, the failure is only logged, and the controller keeps going with
		// the same driver.
		if (!lockStrategy.initialize(this)) {
			Logger.tag(LOG_TAG).error("lock strategy init fail.");
		}

		// 载入摇一摇开关
		ConfigStore.load();
		shakeEnabled = ConfigStore.getBoolean("shake_enable");
		if (shakeEnabled) {
			shakeController.start();
		}
	}


	/**
	 * Handles one message. The base handler gets the first chance at it. Codes not listed here
	 * return false, and every handled code returns true.
	 */
	@Override
	public final boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}
		Logger.tag(LOG_TAG).debug("handleMessage: %d", msg.what);

		switch (msg.what) {
			case MSG_CONFIG_SHAKE_ENABLE:
				// arg1 == 1 turns shake detection on and any other value turns it off. The choice
				// is persisted before the detector is started or stopped.
				shakeEnabled = msg.arg1 == 1;
				ConfigStore.load();
				ConfigStore.putBoolean("shake_enable", shakeEnabled);
				if (shakeEnabled) {
					shakeController.start();
				} else {
					shakeController.stop();
				}
				break;
			case MSG_OPEN_BLUETOOTH:
				Logger.tag(LOG_TAG).info("open bluetooth.");
				if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.enable();
				}
				break;
			// 开启流程
			case MSG_OPEN_LOCK:
				// An open needs an adapter that exists and is enabled, plus BLE support. Otherwise
				// the failure goes through the normal MSG_LOCK_OPEN_FAILED path.
				if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !isBleSupported()) {
					dispatcher.sendMessage(MSG_LOCK_OPEN_FAILED, Const.ERROR_OPEN_BT_NOT_OPEN);
					break;
				}

				// The first MSG_OPEN_LOCK of an attempt resets the flags and arms the timeout.
				// Later ones, sent from auth or pull replays, only continue from the current
				// state.
				if (!opening) {
					opening = true;
					// Resetting pendingUnlock lets onAuthRequest pull lock data once per attempt.
					// Resetting resultNotified lets MSG_LOCK_DISCONNECTED report a failure if no
					// result arrives.
					pendingUnlock = false;
					resultNotified = false;
					lockStrategy.reset();
					Logger.tag(LOG_TAG).info("start... current state: " + state);
					Message timeoutMsg = Message.obtain();
					timeoutMsg.what = MSG_LOCK_OPEN_FAILED;
					timeoutMsg.arg1 = Const.ERROR_OPEN_TIMEOUT;
					// If no open result comes within 30 s, this message fails the attempt with
					// ERROR_OPEN_TIMEOUT. onOpened, onDisconnected and the failure handler remove
					// it.
					dispatcher.postMessage(timeoutMsg, 30000L); // 设置 30s 超时
				} else {
					Logger.tag(LOG_TAG).warn("retry... current state: " + state);

				}

				if (access == null) {
					// 开锁相关参数
					access = new Access();
					access.setAccountId(AccountStore.getInstance().getAccountId());
					access.setStartTime(Clock.now());
				}
				// The step to run depends on how far the attempt has got. An authorised lock is
				// connected, and a connected or already opening lock is opened again. In any other
				// state the message does nothing further.
				switch (state) {
					// 在之前的流程中存储了锁的信息，这里续接着执行开锁操作
					case STATE_AUTH_REQ:
						dispatcher.sendEmptyMessageDelayed(MSG_LOCK_CONNECTING_REQ, 50);
						break;
					case STATE_CONNECT_DONE:
						dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPENING_REQ, 0);
						break;
					case STATE_OPEN_REQ:
						dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPENING_REQ, 0);
						break;
					default:
						break;
				}
				break;
			// 关闭流程
			case MSG_STOP_LOCK:
				stopAll();
				break;
			case MSG_SCAN_LOCK:
				Bundle data = msg.getData();
				// The bundle may carry "time" in ms (default 10000) and "use_duplicates" (default
				// true). The second decides whether each device is reported as found or all are
				// reported together when the timeout fires.
				scanTimeout = data.getInt("time", 10 * 1000);
				immediateScanReport = data.getBoolean("use_duplicates", true);
				// 蓝牙是否打开
				if (bluetoothAdapter == null) {
					dispatcher.sendMessage(MSG_LOCK_SCAN_FAIL, Const.ERROR_SCAN_BT_NOT_OPEN);
					break;
				}

				if (!bluetoothAdapter.isEnabled()) {
					dispatcher
							.sendMessage(MSG_LOCK_SCAN_FAIL, Const.ERROR_SCAN_BT_NOT_OPEN);
					break;
				}
				if (!isBleSupported()) {
					dispatcher.sendMessage(MSG_LOCK_SCAN_FAIL, Const.ERROR_SCAN_NOT_SUPPORT_BLE);
					break;
				}
				// A scan only starts from STATE_NONE, so a scan during an open attempt or another
				// scan is ignored.
				if (state != STATE_NONE) {
					Logger.tag(LOG_TAG).warn("busy now, ignore scan request. state: " + state);
					break;
				}
				Logger.tag(LOG_TAG).info("scan device");
				state = STATE_SCAN_REQ;
				scannedMacs.clear();
				locks.clear();
				dispatcher.sendEmptyMessageDelayed(MSG_LOCK_SCANNED, 0);
				// Earlier disconnect and scan-fail messages are dropped first. The scan-fail
				// posted next acts as the scan timeout, for example after 10000 ms with the
				// default.
				dispatcher.removeMessages(MSG_LOCK_DISCONNECTED);
				dispatcher.removeMessages(MSG_LOCK_SCAN_FAIL);
				dispatcher.sendMessageWithArgsDelayed(MSG_LOCK_SCAN_FAIL, Const.ERROR_SCAN_TIMEOUT, 0, null, scanTimeout);
				EventTracker.track(getContext(), "ev_scan");
				scanStartTime = Clock.now();
				scanCostReported = false;
				lockStrategy.startScan();
				break;
			// 开始扫描
			case MSG_LOCK_SCANNED:
				LopeManager.getInstance().stateListener.onScanning();
				break;
			// 扫描到设备
			case MSG_LOCK_SCAN_DETECTED: {
				// 解析数据
				Bundle detected = msg.getData();
				int devType = detected.getInt("dev_type");
				int devId = detected.getInt("dev_id");
				int fwVer = detected.getInt("fw_type");
				int rssi = detected.getInt("rssi");
				String ssid = detected.getString("ssid", "");
				String mac = detected.getString("mac", "");

				// Reports without a MAC are dropped, since the MAC is the key both in the locks
				// list and in LockCache.
				if (TextUtils.isEmpty(mac)) {
					break;
				}

				// Reuses an entry from this scan when the MAC matches exactly, otherwise builds a
				// new Lock.
				Lock item = null;
				for (Lock lock : locks) {
					if (lock.getMac().equals(mac)) {
						item = lock;
						break;
					}
				}

				if (item == null) {
					item = new Lock();
				}

				Lock lockInCache = LockCache.getInstance().getLockByMac(mac);
				if (lockInCache != null) {
					if (lockInCache.getDevType() != devType) {
						Logger.tag(LOG_TAG).error("device type not match! %x : %x", devType,
								lockInCache.getDevType());
					}

					if (lockInCache.getDevId() != devId) {
						Logger.tag(LOG_TAG).error("device id not match! %x : %x", devId, lockInCache.getDevId());
					}

					if (lockInCache.getFwVersion() != fwVer) {
						Logger.tag(LOG_TAG).error("device firmware not match! %x : %x", fwVer,
								lockInCache.getFwVersion());
					}

					// Cached data fills in the lock first, and the scanned type, id, firmware,
					// rssi and ssid then overwrite it. A mismatch with the cache is only logged.
					item.copy(lockInCache);
				}

				item.setMac(mac);
				item.setDevType(devType);
				item.setDevId(devId);
				item.setFwVersion(fwVer);
				item.setRssi(rssi);
				item.setSsid(ssid);

				if (immediateScanReport) {
					LopeManager.getInstance().stateListener.onScanDetectedImmediately(item);
				}

				// Entries are collected in both modes. In batch mode this list is what
				// MSG_LOCK_SCAN_FAIL reports when the timeout fires.
				locks.add(item);
			}
			break;
			case MSG_LOCK_SCAN_FAIL:
				stopScan();
				// 扫描流程多种可能导致失败
				if (msg.arg1 != Const.ERROR_SCAN_TIMEOUT || immediateScanReport || locks.isEmpty()) {
					Logger.tag(LOG_TAG).warn("MSG_LOCK_SCAN_FAIL. %d", msg.arg1);
					EventTracker.trackLabel(getContext(), "ev_scan_f", "err_" + msg.arg1);
					LopeManager.getInstance().stateListener.onScanFail(msg.arg1);
				} else {
					LopeManager.getInstance().stateListener.onScanDetectedTogether(locks);
				}
				break;
			// 停止扫描
			case MSG_LOCK_STOP_SCAN:
				stopScan();
				break;
			// 匹配的设备，连接设备，如果已处在连接状态，忽略该消息。
			case MSG_LOCK_CONNECTING_REQ:
				// A connect needs a target lock chosen by auth, auth-test or register. Without one
				// the request is ignored.
				if (lock == null) {
					break;
				}

				// Ignores a second request while a connect is pending, so the driver is not asked
				// to connect twice.
				if (state == STATE_CONNECT_REQ) {
					Logger.tag(LOG_TAG).warn("connecting...");
					break;
				}
				if (access != null) {
					access.setLockId(lock.getId());
				}
				dispatcher.sendEmptyMessageDelayed(MSG_LOCK_CONNECT_CMD, 0);
				state = STATE_CONNECT_REQ;
				EventTracker.track(getContext(), "ev_connl");
				Logger.tag(LOG_TAG)
						.info("connect device: " + lock.getId() + ", mac: " + lock.getMac());
				connectStartTime = Clock.now();
				// The driver is registered before connect, and onDisconnected unregisters it.
				lockStrategy.register();
				lockStrategy.connect(lock.getMac(), lock.getFwVersion());
				break;
			case MSG_LOCK_CONNECTED:
				EventTracker.track(getContext(), "ev_connl_s");
				LopeManager.getInstance().stateListener.onConnected();
				break;
			case MSG_LOCK_OPENING_REQ:
				if (lock == null) {
					break;
				}

				// An open request can arrive again from the retry, reconnect and tag-sync
				// callbacks. Each one sends the lock's password to the driver again.
				state = STATE_OPEN_REQ;
				dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPEN_TIMEOUT, 0);

				EventTracker.track(getContext(), "ev_openl");
				openStartTime = Clock.now();
				lockStrategy.open(lock.getPassword());
				// This measures only how long the driver's open call blocked this handler. The
				// full open time is measured in onOpened.
				long time = Clock.now() - openStartTime;
				if (time > 50) {
					Logger.tag(LOG_TAG).warn("[time cost] open device. %dms ", time);
				}

				break;
			case MSG_LOCK_OPENED:
				EventTracker.track(getContext(), "ev_openl_s");
				// Result 0 marks the access record as a success. Failures store their error code
				// instead.
				recordAccessResult(0);
				resultNotified = true;
				LopeManager.getInstance().stateListener.onOpenSuccess();
				break;
			case MSG_LOCK_OPEN_FAILED:
				// Clears any other queued failure, including the 30 s timeout, so one attempt does
				// not report twice through this path.
				dispatcher.removeMessages(MSG_LOCK_OPEN_FAILED);
				EventTracker.trackLabel(getContext(), "ev_openl_f", "err_" + msg.arg1);

				// stopAll stops any scan and disconnects. Because resultNotified is set just
				// below, the later MSG_LOCK_DISCONNECTED does not add a second failure.
				stopAll();

				recordAccessResult(msg.arg1);
				resultNotified = true;
				LopeManager.getInstance().stateListener.onOpenFailed(msg.arg1);
				break;
			case MSG_LOCK_DISCONNECT_REQ:
				disconnect();
				break;
			case MSG_LOCK_DISCONNECT_CMD:
				if (lock == null) {
					break;
				}

				Logger.tag(LOG_TAG)
						.info("disconnect by remote device: " + lock.getId() + ", mac: " + lock.getMac());
				lockStrategy.disconnectByRemote();

				break;
			// 同步锁的时间
			case MSG_SET_TIME_IN_PEER: {
				lockStrategy.setTime(Clock.now());
			}
			break;
			// Ends the attempt. If neither success nor failure was reported, as when the link
			// drops mid-attempt, the listener gets ERROR_OPEN_FAIL before onDisconnected.
			case MSG_LOCK_DISCONNECTED:
				state = STATE_NONE;
				opening = false;

				if (!resultNotified) {
					LopeManager.getInstance().stateListener.onOpenFailed(Const.ERROR_OPEN_FAIL);
				}

				LopeManager.getInstance().stateListener.onDisconnected();
				break;
			case MSG_LOCK_AUTH: {
				// obj holds the lock's MAC, and arg1 == 1 allows a pull from the server when the
				// MAC is not cached.
				String mac = (String) msg.obj;
				boolean tryRegister = msg.arg1 == 1;

				currentMac = mac;
				state = STATE_AUTH_REQ;

				// A cached lock is authorised and continues through MSG_OPEN_LOCK. An uncached one
				// is either pulled, with the auth replayed on success, or fails with
				// ERROR_OPEN_NO_AUTH.
				Lock temp = LockCache.getInstance().getLockByMac(mac);
				if (temp != null) {
					lock = temp;
					dispatcher.sendEmptyMessageDelayed(MSG_OPEN_LOCK, 0);
				} else {
					Logger.tag(LOG_TAG).warn("Unauthorized. mac: " + mac);
					if (tryRegister) {
						dispatcher.sendMessageWithArgs(MSG_LOCK_PULL, 0, 0, mac);
					} else {
						dispatcher.sendMessage(MSG_LOCK_OPEN_FAILED, Const.ERROR_OPEN_NO_AUTH);
					}
				}
			}
			break;
			case MSG_LOCK_AUTH_TEST: {
				String id = (String) msg.obj;

				state = STATE_AUTH_REQ;

				// Same as MSG_LOCK_AUTH but looks the lock up by id and never pulls from the
				// server.
				Lock temp = LockCache.getInstance().locksById.get(id);
				if (temp != null) {
					lock = temp;
					dispatcher.sendEmptyMessageDelayed(MSG_OPEN_LOCK, 0);
				} else {
					Logger.tag(LOG_TAG).warn("Unauthorized. id: " + id);
					dispatcher.sendMessage(MSG_LOCK_OPEN_FAILED, Const.ERROR_OPEN_NO_AUTH);
				}
			}
			break;
			case MSG_REGISTER_LOCK: {
				Bundle b = msg.getData();
				String mac = b.getString("mac");
				String password = b.getString("password");
				int fwVersion = b.getInt("fw_type");

				// Builds a lock only from the MAC, password and firmware in the bundle, with no
				// cache lookup, and goes straight to open.
				Lock tempLock = new Lock();
				tempLock.setMac(mac);
				tempLock.setPassword(password);
				tempLock.setFwVersion(fwVersion);

				state = STATE_AUTH_REQ;
				lock = tempLock;
				dispatcher.sendEmptyMessageDelayed(MSG_OPEN_LOCK, 0);
			}

			break;

			case MSG_LOCK_REMOVE_TAG_ACTION: {
				ArrayList<Integer> tagIds = msg.getData().getIntegerArrayList("id");

				// Stores the device id and card ids for the batch sends. remainingTags counts the
				// ids not yet sent to the lock.
				this.devId = msg.getData().getInt("dev_id");
				this.tagIds.clear();
				this.tagIds.addAll(tagIds);
				this.remainingTags = this.tagIds.size();

				ConfigStore.load();
				// When "clear_black_tags" is set, the lock's whole blacklist is cleared first,
				// ending in onClearTagsDone. Otherwise the ids are sent in batches of up to 4.
				if (ConfigStore.getBoolean("clear_black_tags")) {
					lockStrategy.clearAllBlackTag();

				} else {
					sendPendingTags();
				}
			}
			break;
			case MSG_LOCK_REMOVE_TAG_DONE:
				// More ids go out while any remain. After the last batch, the device's cards are
				// dropped from BlackCardCache and the interrupted open resumes.
				if (remainingTags > 0) {
					sendPendingTags();
				} else {
					BlackCardCache.getInstance().removeDevice(devId);
					BlackCardCache.getInstance().save();
					dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPENING_REQ, 0);
				}
				break;
			case MSG_CLEAR_TAGS_STEP:
				// Same batching as MSG_LOCK_REMOVE_TAG_DONE, but at the end only the cards just
				// sent are removed from the cache, not the whole device.
				if (remainingTags <= 0) {
					BlackCardCache.getInstance().removeCards(devId, tagIds);
					BlackCardCache.getInstance().save();
					dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPENING_REQ, 0);
				} else {
					sendPendingTags();
				}
				break;

			case MSG_INIT_ADD_TAGS: {
				int devId = msg.getData().getInt("dev_id");
				ArrayList<Integer> keys = msg.getData().getIntegerArrayList("id");
				// Replaces the device's blacklist with the given ids, then sets "clear_black_tags"
				// so that the next sync first clears everything on the lock.
				BlackCardCache.getInstance().removeDevice(devId);
				BlackCardCache.getInstance().getOrCreateDeviceCards(devId);
				if (keys != null) {
					for (Integer key : keys) {
						BlackCard card = new BlackCard();
						card.devId = devId;
						card.cardId = key;
						BlackCardCache.getInstance().putCard(card);
					}
				}

				BlackCardCache.getInstance().save();
				ConfigStore.load();
				ConfigStore.putBoolean("clear_black_tags", true);
			}
			break;
			case MSG_ACCESS_RECORDED: {
				AccessCache.getInstance().load();
				NetworkInfo info = null;
				Context context = getContext();
				// 网络
				if (context != null) {
					ConnectivityManager manager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					info = manager.getActiveNetworkInfo();
				}
				// The upload starts here only when a network is both available and connected;
				// MSG_ACCESS_UPLOAD starts it without this check.
				boolean netOn = info != null && info.isAvailable() && info.isConnected();
				// 网络在线
				if (netOn) {
					LockService.getInstance().uploadAccess();
				}
			}
			break;
			case MSG_ACCESS_UPLOAD:
				LockService.getInstance().uploadAccess();
				break;
			case MSG_ACCESS_UPLOAD_DONE:
				// A finished upload only saves AccessCache again.
				AccessCache.getInstance().save();
				break;
			case MSG_ACCESS_UPLOAD_FAIL:
				break;

			case MSG_SET_LOCK_SET: // 同步锁套锁列表
				// obj is the list of MACs and arg1 == 1 forces a full re-pull.
				syncLocks((List<String>) msg.obj, msg.arg1 == 1);
				break;
			case MSG_SET_LOCK_SET_SUCCESS:
				EventTracker.track(getContext(), "ev_sls_s");
				// The flag set here is what lets a later non-forced MSG_SET_LOCK_SET skip the pull
				// when the lock set is unchanged.
				LockCache.setLockSetEnabled(true);
				LopeManager.getInstance().stateListener.onSetLockSetSuccess();
				break;
			case MSG_SET_LOCK_SET_FAIL:
				LopeManager.getInstance().stateListener.onSetLockSetFail();
				break;
			case MSG_LOCK_PULL: {
				String mac = (String) msg.obj;
				List<String> macs = new ArrayList<>();
				macs.add(mac);
				LockService service = LockService.getInstance();
				// The request is built on LockService's dispatcher and sends a one-item MAC list.
				BaseTask request = new PullByMacRequest(service.dispatcher);
				request.putListParam("mac", macs);
				request.execute();
			}
			break;
			case MSG_LOCK_PULL_SUCCESS:
				// A pull during auth replays MSG_LOCK_AUTH for currentMac, which now finds the
				// lock in the cache. A pull triggered by onAuthRequest during open re-sends
				// MSG_OPEN_LOCK, which issues the open again.
				if (state == STATE_AUTH_REQ) {
					dispatcher.sendMessageWithArgs(MSG_LOCK_AUTH, 0, 0, currentMac);
				} else if (state == STATE_OPEN_REQ) {
					dispatcher.sendEmptyMessageDelayed(MSG_OPEN_LOCK, 0);
				}
				break;
			case MSG_LOCK_PULL_FAIL:
				// A pull failure fails the open only while an auth or open step is waiting for it.
				// In other states it is ignored.
				if (state == STATE_AUTH_REQ || state == STATE_OPEN_REQ) {
					dispatcher.sendMessage(MSG_LOCK_OPEN_FAILED, Const.ERROR_OPEN_PULL_LOCK_FAIL);
				}
				break;
			case MSG_SHAKE_START:
				if (shakeEnabled) {
					shakeController.start();
				}
				break;
			case MSG_SHAKE_STOP:
				if (shakeEnabled) {
					shakeController.stop();
				}
				break;
			default:
				return false;
		}

		return true;
	}

	@Override
	public final void onScanError(int error) {
		// Driver scan errors go through the same MSG_LOCK_SCAN_FAIL path as the timeout.
		dispatcher.sendMessage(MSG_LOCK_SCAN_FAIL, error);
	}

	/**
	 * scanCostReported limits the time-to-first-device event to one per scan, and
	 * immediateScanReport selects per-device or batch reporting.
	 */
	private boolean scanCostReported = false;
	private boolean immediateScanReport = true;
	private long scanStartTime;

	// 保存扫描到的设备
	@Override
	public final void onDeviceDetected(int type, int devId, int fw, String mac, String ssid,
									   int rssi) {
		// Called by the driver for each advertisement. It filters reports, then posts the data so
		// that the lock list is only changed inside handleMessage.
		if (this.state != STATE_SCAN_REQ) {
			// 可能上一次扫描的残余，当前不处在扫描状态中, 直接忽略
			Logger.tag(LOG_TAG).warn("not in scanning state, ignore detect device: " + mac);
			return;
		}

		// Only device types 1 and 2 are kept.
		if (!(type == 1 || type == 2)) {
			// 先过滤类型 一代/二代锁
			Log.i(LOG_TAG, "type :" + type + ", ignore!");
			return;
		}

		for (String dev : scannedMacs) {
			if (dev.equalsIgnoreCase(mac)) {
				Logger.tag(LOG_TAG).verbose("filter duplicate mac: " + mac);
				return;
			}
		}
		scannedMacs.add(mac);

		long cost = Clock.now() - scanStartTime;
		// The first device of a scan sends the elapsed time since the scan started, e.g.
		// {"cost":850}.
		if (!scanCostReported) {
			scanCostReported = true;
			EventTracker.trackJson(getContext(), "ev_scan_cost", String.format(Locale.ENGLISH, "{\"cost\":%d}", cost));
		}
		Logger.tag(LOG_TAG).info(String.format(Locale.ENGLISH,
				"[time cost: %6d ms] detect device, ssid:%s, mac:%s, rssi:%d, dev type:0x%02x, dev id:0x%08x, fw ver:0x%02x",
				cost, ssid, mac, rssi, type, devId, fw));

		Message msg = Message.obtain();
		msg.what = MSG_LOCK_SCAN_DETECTED;
		Bundle data = new Bundle();
		data.putInt("dev_type", type);
		data.putInt("dev_id", devId);
		data.putInt("fw_type", fw);
		data.putString("ssid", ssid);
		data.putString("mac", mac);
		data.putInt("rssi", rssi);
		msg.setData(data);
		dispatcher.postMessage(msg, 0);
	}

	/**
	 * Marks the link up and tells the app. Before opening, a type-2 lock with cached blacklist
	 * cards gets them synced first.
	 */
	@Override
	public final void onConnected() {
		state = STATE_CONNECT_DONE;
		long time = Clock.now() - connectStartTime;
		EventTracker.trackJson(getContext(), "ev_conn_cost", String.format(Locale.ENGLISH, "{\"cost\":%d}", time));
		Logger.tag(LOG_TAG).info("[time cost: %6d ms] connected. ", time);

		Bundle data = new Bundle();
		data.putString("ble_name", lock.getId());
		data.putString("ble_mac", lock.getMac());
		Message msg = Message.obtain();
		msg.what = MSG_LOCK_CONNECTED;
		msg.setData(data);
		dispatcher.postMessage(msg, 0);

		// 二代锁，并且有黑名单要同步
		if (lock.getDevType() == 2) {
			Map<Integer, BlackCard> list = BlackCardCache.getInstance()
					.getDeviceCards(lock.getDevId());
			if (list != null) {
				ArrayList<Integer> keys = new ArrayList<>();
				for (BlackCard card : list.values()) {
					keys.add(card.cardId);
				}
				// At most 4 card ids are kept. For example, 6 cached cards keep the first 4 the
				// map yields, and 3 cards are kept as they are.
				if (keys.size() >= 4) {
					keys.subList(4, keys.size()).clear();
				}

				Bundle inner = new Bundle();
				inner.putInt("dev_id", lock.getDevId());
				inner.putIntegerArrayList("id", keys);
				Message removeTagsMsg = Message.obtain();
				removeTagsMsg.what = MSG_LOCK_REMOVE_TAG_ACTION;
				removeTagsMsg.setData(inner);
				dispatcher.postMessage(removeTagsMsg, 0);
				// Returning here skips the open request below. The tag handlers request the open
				// once the last batch is done.
				return;
			}
		}

		int delay = 10;
		// nextInt(100) % 10 is 0 for 0, 10, …, 90, so about one connect in ten also syncs the
		// lock's clock and waits 1000 ms before opening instead of 10 ms.
		if (new Random().nextInt(100) % 10 == 0) {
			delay = 1000;
			dispatcher.sendEmptyMessageDelayed(MSG_SET_TIME_IN_PEER, 0);
		}

		// Removing queued open requests before adding one means only one is pending.
		dispatcher.removeMessages(MSG_LOCK_OPENING_REQ);
		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPENING_REQ, delay);
	}

	/**
	 * Drops any pending disconnect, timeout or delayed MSG_LOCK_DISCONNECTED, then posts
	 * MSG_LOCK_DISCONNECTED at once, so the fallback from disconnect() does not fire later as
	 * well.
	 */
	@Override
	public final void onDisconnected() {
		state = STATE_NONE;
		lockStrategy.unregister();

		dispatcher.removeMessages(MSG_LOCK_DISCONNECT_REQ);
		dispatcher.removeMessages(MSG_LOCK_DISCONNECT_CMD);
		dispatcher.removeMessages(MSG_LOCK_OPEN_FAILED);
		dispatcher.removeMessages(MSG_LOCK_DISCONNECTED);
		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_DISCONNECTED, 0);
	}

	/**
	 * On success the timeout is cancelled, MSG_LOCK_OPENED notifies the app, and the session winds
	 * down. The remote-disconnect command goes out after 200 ms and the local disconnect after
	 * 2000 ms.
	 */
	@Override
	public final void onOpened() {
		// 停止超时消息
		dispatcher.removeMessages(MSG_LOCK_OPEN_FAILED);

		state = STATE_OPEN_DONE;

		long time = Clock.now() - openStartTime;
		EventTracker.trackJson(getContext(), "ev_open_cost", String.format(Locale.ENGLISH, "{\"cost\":%d}", time));
		Logger.tag(LOG_TAG).info("[time cost: %6d ms] opened. ", time);

		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPENED, 0);
		dispatcher.removeMessages(MSG_LOCK_DISCONNECT_CMD);
		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_DISCONNECT_CMD, 200);
		dispatcher.removeMessages(MSG_LOCK_DISCONNECT_REQ);
		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_DISCONNECT_REQ, 2000);
	}

	/**
	 * Driver open errors share the MSG_LOCK_OPEN_FAILED path with timeouts and auth failures.
	 */
	@Override
	public final void onOpenError() {
		dispatcher.sendMessage(MSG_LOCK_OPEN_FAILED, Const.ERROR_OPEN_FAIL);
	}

	/**
	 * Clears opening and, in any state but STATE_NONE, disconnects.
	 */
	private void stopAll() {
		Logger.tag(LOG_TAG).info("stop... current state: " + state);
		opening = false;
		// 蓝牙正在扫描中？
		switch (state) {
			// There is no break here: a scan is stopped and then disconnect runs too, as in the
			// other active states.
			case STATE_SCAN_REQ:
				stopScan();
				// 扫描中也继续断开连接
			case STATE_AUTH_REQ:
			case STATE_CONNECT_REQ:
			case STATE_CONNECT_DONE:
			case STATE_OPEN_REQ:
			case STATE_OPEN_DONE: {
				// 断连蓝牙
				disconnect();
			}
			break;
			default:
				break;
		}
	}

	// 记录本次开锁结果，并上传数据
	private void recordAccessResult(int result) {
		// Does nothing when no record is open, so a second result for the same attempt is not
		// saved.
		if (access != null) {
			access.setEndTime(Clock.now());
			access.setResult(result);
			LockService.getInstance().saveAccess(access);
			access = null;
		}
	}

	/**
	 * The lock rejected the password. The first rejection pulls fresh lock data by MAC, and a
	 * second rejection in the same attempt fails with ERROR_OPEN_INVALID_PASSWORD.
	 */
	@Override
	public final void onAuthRequest() {
		if (pendingUnlock) {
			dispatcher.sendMessage(MSG_LOCK_OPEN_FAILED, Const.ERROR_OPEN_INVALID_PASSWORD);
		} else {
			pendingUnlock = true;
			dispatcher.sendMessageWithArgs(MSG_LOCK_PULL, 0, 0, lock.getMac());
		}
	}

	// 锁返回 AccessList
	@Override
	public final void onAccessNotify(List<Access> list) {
		// Each record the lock returns is tagged with the connected lock's dev id and id before it
		// is saved.
		for (Access access : list) {
			access.setDevId(lock.getDevId());
			access.setLockId(lock.getId());

			LockService.getInstance().saveAccess(access);
		}

		LopeManager.getInstance().stateListener.onTagAccessNotify(list);
	}

	/**
	 * Each step posts MSG_CLEAR_TAGS_STEP 200 ms later, which sends the next batch or finishes.
	 */
	@Override
	public final void onClearTagsStep() {
		dispatcher.sendEmptyMessageDelayed(MSG_CLEAR_TAGS_STEP, 200);
	}

	/**
	 * The retry callbacks re-queue a single open request. onOpenDelayed waits 50 ms and the others
	 * run it at once.
	 */
	@Override
	public final void onRetryOpen() {
		dispatcher.removeMessages(MSG_LOCK_OPENING_REQ);
		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPENING_REQ, 0);
	}

	/**
	 * The full clear is done, so the flag is reset and the next sync sends ids only. The 200 ms
	 * delay comes before the batches begin.
	 */
	@Override
	public final void onClearTagsDone() {
		ConfigStore.load();
		ConfigStore.putBoolean("clear_black_tags", false);
		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_REMOVE_TAG_DONE, 200);
	}

	@Override
	public final void onReconnect() {
		dispatcher.removeMessages(MSG_LOCK_OPENING_REQ);
		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPENING_REQ, 0);
	}

	@Override
	public final void onOpenDelayed() {
		dispatcher.removeMessages(MSG_LOCK_OPENING_REQ);
		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPENING_REQ, 50);
	}

	@Override
	public final void onRetryConnect() {
		dispatcher.removeMessages(MSG_LOCK_OPENING_REQ);
		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_OPENING_REQ, 0);
	}

	/**
	 * Tag-sync state: the target device, the ids to send, and how many are still unsent.
	 */
	private int devId;
	private List<Integer> tagIds = new ArrayList<>();
	private int remainingTags;
	/**
	 * Set once success or failure has been reported for the current attempt, and reset when a new
	 * attempt starts.
	 */
	private boolean resultNotified = false;

	/**
	 * Always cancels the scan timeout and stops the driver scan. The state goes back to STATE_NONE
	 * only if a scan was in progress.
	 */
	private void stopScan() {
		dispatcher.removeMessages(MSG_LOCK_SCAN_FAIL);
		if (state == STATE_SCAN_REQ) {
			Logger.tag(LOG_TAG).info("stop scan.");
			state = STATE_NONE;
		} else {
			Logger.tag(LOG_TAG).warn("stop scan in unstable state: " + state);
		}
		lockStrategy.stopScan();
	}

	/**
	 * Disconnects the driver when a lock is set. MSG_LOCK_DISCONNECTED is posted after 1000 ms
	 * anyway, so the app is told even if no disconnect callback comes; onDisconnected replaces it
	 * when one does.
	 */
	private void disconnect() {
		if (lock != null) {
			Logger.tag(LOG_TAG)
					.info("disconnect device: " + lock.getId() + ", mac: " + lock.getMac());
			lockStrategy.disconnect();
		}

		dispatcher.sendEmptyMessageDelayed(MSG_LOCK_DISCONNECTED, 1000);
	}

	/**
	 * Sends the next batch of up to 4 ids. With 6 ids: offset 0 sends ids 0–3 and leaves 2, then
	 * offset 4 sends ids 4–5 and leaves 0.
	 */
	private void sendPendingTags() {
		int amount = Math.min(4, remainingTags);
		int[] array = new int[amount];
		int offset = tagIds.size() - remainingTags;
		for (int i = 0; i < amount; i++) {
			array[i] = tagIds.get(offset + i);
		}

		remainingTags -= amount;
		lockStrategy.setBlackTag(array);
	}

	/**
	 * When not forced and a lock set is already in use, an unchanged set reports success at once.
	 * Any other case clears the cached locks and pulls the given MACs from the server.
	 */
	private void syncLocks(List<String> macs, boolean forceSync) {
		if (!forceSync && LockCache.isLockSetEnabled()) {
			Collection<Lock> locks = LockCache.getInstance().getLocks();
			List<String> macsInCache = new ArrayList<>();
			for (Lock lock : locks) {
				macsInCache.add(lock.getId());
			}

			// Both lists are sorted so that equals compares contents regardless of order. This
			// sorts the caller's list in place.
			Collections.sort(macs);
			Collections.sort(macsInCache);

			if (macs.equals(macsInCache)) {
				LopeManager.getInstance().stateListener.onSetLockSetSuccess();
				return;
			}

			EventTracker.track(getContext(), "ev_sls");
			// The lock-set flag stays off until MSG_SET_LOCK_SET_SUCCESS turns it back on.
			LockCache.setLockSetEnabled(false);
			LockCache.getInstance().clearLocks();
			LockService.getInstance().pullLocks(macs);
			return;
		}

		EventTracker.track(getContext(), "ev_sls");
		LockCache.getInstance().clearLocks();
		LockService.getInstance().pullLocks(macs);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// 广播侦听
	private boolean receiverRegistered = false;
	/**
	 * Listens for adapter state changes. Broadcasts without an action are ignored.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			Logger.tag(LOG_TAG).info("receive intent: " + intent);

			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}

			// 侦听蓝牙的开启与关闭
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			}
		}
	};

	/**
	 * The flag keeps the receiver from being registered twice.
	 */
	private void registerStateReceiver() {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			getContext().registerReceiver(stateReceiver, filter);

			receiverRegistered = true;
		}
	}

	/**
	 * BLE needs API 18 (JELLY_BEAN_MR2) or later and the FEATURE_BLUETOOTH_LE system feature.
	 * Older releases always count as unsupported.
	 */
	private boolean isBleSupported() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return getContext().getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}

		return false;
	}
}
