/*
 * Handles finished HTTP requests. The constructor registers this object as "HttpAgentHandler" and
 * subscribes it to "HttpAgent" events, and onEvent branches on the request's originalUrl. Some
 * replies are only reposted as "ExecHttpOnMain" for other listeners. The rest update shared state
 * in BaseActivity, Config, DeviceManager, TaskManager and UiUtils, then post events so screens
 * refresh. Several branches share applyDeviceList and handleLoginResult: login results persist the
 * device id and login code, and device-list replies resync tasks and devices together.
 */
package app.ui;

import android.app.Activity;
import android.os.Environment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.LinkedList;

import app.core.Config;
import app.core.EventCenter;
import app.core.EventListener;
import app.core.TimeUtil;
import app.socket.ApiClient;
import app.socket.PacketWriter;
import app.socket.TcpClient;

import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.MatchTaskActivity;
import net.evralio.ccnas.R;
import net.evralio.ccnas.TaskListActivity;

public final class ResponseHandler implements EventListener {

   public ResponseHandler() {
      EventCenter.register("HttpAgentHandler", this);
      EventCenter.subscribe("HttpAgent", "HttpAgentHandler");
   }

   @Override
   public final void onEvent(String type, Object payload) {
      // Every payload is cast to ApiClient; anything else would throw ClassCastException here.
      ApiClient client = (ApiClient)payload;
      JSONObject res = client.response;
      switch (client.originalUrl) {
      case "cancelMatch":
      case "buyVip":
      case "queryShareTempl":
      case "createMatch":
      case "createQuestion":
      case "queryMatch":
      case "yhxy":
      case "ysxy":
      case "vipinfo":
      case "queryQuestion":
      case "dashang":
      case "createLocalTask":
         // These replies get no handling here; they are reposted as ExecHttpOnMain with the same
         // client.
         EventCenter.post("ExecHttpOnMain", client, true);
         break;
      case "gettaskanddevice":
         UiUtils.showTipResource(R.string.refresh_ok);
         applyDeviceList(client.response);
         break;
      case "validfriend": {
         int friendId = res.getInteger("friendID");
         Object[] clients = DeviceManager.socketsByIp.values().toArray();
         TcpClient tcpClient = null;

         // The pending socket is the one whose deviceId equals the friend id; without one the reply
         // is ignored.
         for (int i = 0; i < clients.length; ++i) {
            TcpClient candidate = (TcpClient)clients[i];
            if (candidate.deviceId == friendId) {
               tcpClient = candidate;
               break;
            }
         }

         if (tcpClient == null) {
            break;
         }

         // On success, a device that is already authenticated is left alone, its socket included.
         // Otherwise the pending socket becomes the device's connection: known addresses are
         // cleared, a -1 packet carrying byte 1 is sent, the socket leaves socketsByIp, and the
         // friend's shared tasks are created.
         if (res.getInteger("code").intValue() == 0) {
            if (DeviceManager.isAuthenticated(friendId)) {
               break;
            }

            JSONObject friendInfo = res.getJSONObject("friendInfo");
            JSONArray sharedTasks = res.getJSONArray("tasklist");
            DeviceManager.updateDevice(friendInfo);
            DeviceInfo device = DeviceManager.deviceMap.get(friendId);
            if (device == null) {
               break;
            }

            // Locked on the list itself, so the clear does not overlap other code that
            // synchronizes on it.
            synchronized(device.addresses) {
               device.addresses.clear();
            }

            PacketWriter w = new PacketWriter((byte)-1);
            w.chunks.addLast(new byte[]{1});
            tcpClient.send(w);
            device.connection = tcpClient;
            // Once bound to the device, the socket is no longer tracked as pending by its host.
            DeviceManager.socketsByIp.remove(tcpClient.getHost());

            for(int i = 0; i < sharedTasks.size(); ++i) {
               TaskManager.createTask(sharedTasks.getJSONObject(i));
            }

            if (BaseActivity.instance instanceof TaskListActivity) {
               EventCenter.post("UpdateTaskList", null, true);
            }

            // A MatchTaskActivity on screen is closed directly when on the main thread, and
            // otherwise through a FinishActivity event naming its class.
            Activity current = BaseActivity.instance;
            if (current instanceof MatchTaskActivity) {
               if (TimeUtil.isMainThread()) {
                  current.finish();
               } else {
                  EventCenter.post("FinishActivity", current.getClass().getName(), true);
               }
            }

            EventCenter.post("DeviceLogin", device, false);
            break;
         }

         // Any non-zero code closes and forgets the socket, and marks the time under "vaidfail_"
         // plus the host.
         tcpClient.close();
         DeviceManager.socketsByIp.remove(tcpClient.getHost());
         TimeUtil.markTime("vaidfail_" + tcpClient.getHost());
         break;
      }
      case "modifyTypes":
         UiUtils.showTipResource(R.string.modify_ok);
         break;
      case "removedevice":
         applyDeviceList(res);
         UiUtils.showMessageResource(R.string.delete_ok);
         break;
      case "reportPayOK": {
         String tradeType = res.getString("tradeType");
         if (tradeType != null) {
            if (tradeType.equals("BuyVip")) {
               // VIP fields are copied only for status 100, while logged in and with userInfo
               // present; other statuses change nothing.
               if (res.getInteger("status").intValue() == 100 && BaseActivity.loggedIn) {
                  if (BaseActivity.userInfo != null) {
                     BaseActivity.userInfo.put("vipName", res.getString("vipName"));
                     BaseActivity.userInfo.put("vipType", res.getInteger("vipType"));
                     BaseActivity.userInfo.put("vipDate", res.getString("vipDate"));
                     BaseActivity.userInfo.put("taskCount", res.getInteger("taskCount"));
                     EventCenter.post("UpdateUserInfo", null, true);
                  }
               }
            } else if (tradeType.equals("DaShang")) {
               UiUtils.showMessageResource(R.string.dashang_thanks);
            }
         }
         break;
      }
      case "loginByGrant":
      case "loginByWeixin":
         handleLoginResult(res);
         break;
      case "getTaskTempl": {
         JSONArray array = res.getJSONArray("templ");
         LinkedList<JSONObject> templ = new LinkedList<>();
         String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();

         for(int i = 0; i < array.size(); ++i) {
            JSONObject item = array.getJSONObject(i);
            String fullPath = extPath + "/" + item.getString("path");
            File f = new File(fullPath);
            // Templates whose path does not exist under external storage are dropped; the ones
            // kept gain fullPath.
            if (f.exists()) {
               item.put("fullPath", fullPath);
               templ.addLast(item);
            }
         }

         UiUtils.taskTemplates = templ;
         EventCenter.post("UpdateTaskTempl", null, true);
         break;
      }
      case "modifyNickname":
         UiUtils.showMessageResource(R.string.modify_ok);
         break;
      case "matchTask": {
         UiUtils.showTipResource(R.string.match_ok);
         int crossDevice = res.getInteger("deviceID1");
         // The device named deviceID1 is disconnected unless it is this device, before the new
         // device list is applied.
         if (crossDevice != BaseActivity.getAppId()) {
            DeviceManager.disconnectById(crossDevice);
         }

         applyDeviceList(res);
         EventCenter.post("FinishActivity", MatchTaskActivity.class.getName(), false);
         break;
      }
      case "grantLogin":
         UiUtils.showMessageResource(R.string.grant_ok);
         break;
      case "msgList": {
         JSONArray list = res.getJSONArray("msgList");
         BaseActivity.deviceConfig = res.getJSONObject("globalInfo");
         LinkedList<JSONObject> msgs = new LinkedList<>();

         for(int i = 0; i < list.size(); ++i) {
            msgs.add(list.getJSONObject(i));
         }

         // Messages end up ordered with the newest starttime first.
         msgs.sort(StartTimeComparator.BY_START_TIME);
         BaseActivity.messageQueue = msgs;
         EventCenter.post("UpdateMsgList", null, true);
         break;
      }
      case "autoLogin": {
         int code = res.getInteger("code");
         // Code 3 turns auto login off, code 0 completes the login, and any other code leaves
         // everything unchanged.
         if (code == 3) {
            AutoLogin.loginEnabled = false;
         } else if (code == 0) {
            handleLoginResult(res);
         }
         break;
      }
      case "deletetask": {
         int taskId = res.getInteger("taskID");
         SyncTask t = TaskManager.getTask(taskId);
         if (t != null) {
            DeviceInfo dev;
            // Only one peer is told: the source device when it is not this one, or else the target
            // device when that is not this one.
            if (t.sourceDeviceId != BaseActivity.getAppId()) {
               dev = DeviceManager.getDevice(t.sourceDeviceId);
               if (dev != null) {
                  FileManagerThread.replyError(dev.connection, taskId);
               }
            } else if (t.targetDeviceId != BaseActivity.getAppId()) {
               dev = DeviceManager.getDevice(t.targetDeviceId);
               if (dev != null) {
                  FileManagerThread.replyError(dev.connection, taskId);
               }
            }

            // If the task limit was exceeded before the removal and no longer is after it, tasks
            // and devices are fetched again.
            boolean stopLimit = TaskManager.isTaskCountExceeded();
            TaskManager.removeTask(taskId, true);
            if (stopLimit) {
               boolean restartLimit = TaskManager.isTaskCountExceeded();
               if (!restartLimit) {
                  BaseActivity.fetchTaskAndDevice();
               }
            }
         }

         // The message and the list refresh happen even when no task with that id was known.
         UiUtils.showMessageResource(R.string.delete_ok);
         EventCenter.post("UpdateTaskList", null, true);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Any non-zero code is treated as empty lists, so syncTasks and refreshDeviceList both receive
    * empty arrays. Tasks are synced before devices.
    */
   public static void applyDeviceList(JSONObject res) {
      JSONArray devices;
      JSONArray tasks;
      if (res.getInteger("code") == 0) {
         devices = res.getJSONArray("deviceList");
         tasks = res.getJSONArray("taskList");
      } else {
         devices = new JSONArray();
         tasks = new JSONArray();
      }

      TaskManager.syncTasks(tasks);
      DeviceManager.refreshDeviceList(devices);
   }

   public static void handleLoginResult(JSONObject resp) {
      JSONObject deviceInfo = resp.getJSONObject("deviceInfo");
      int deviceID = deviceInfo.getInteger("deviceID");
      String loginCode = deviceInfo.getString("loginCode");
      // The app id is written only when the server assigned a different one; the login code is
      // saved every time.
      if (BaseActivity.getAppId() != deviceID) {
         Config.setValue("app.id", deviceID);
      }

      Config.setValue("app.loginCode", loginCode);
      Config.requestSave("app");
      JSONArray deviceList = Config.getDeviceIdList();
      if (deviceList == null) {
         deviceList = new JSONArray();
      }

      // Each device id is kept only once in deviceIDList.
      if (!deviceList.contains(deviceID)) {
         deviceList.add(deviceID);
         Config.setValue("deviceIDList", deviceList);
         Config.requestSave("deviceIDList");
      }

      BaseActivity.loggedIn = true;
      // loginEnabled stays false while the rest is applied, and is set true again after the device
      // list and before OnLoginSuccess is posted.
      AutoLogin.loginEnabled = false;
      TimeUtil.markTime("loginTime");
      BaseActivity.userInfo = resp.getJSONObject("userInfo");
      JSONArray mailList = resp.getJSONArray("mailList");
      LinkedList<JSONObject> mailQueue = new LinkedList<>();

      for(int i = 0; i < mailList.size(); ++i) {
         mailQueue.add(mailList.getJSONObject(i));
      }

      mailQueue.sort(SortComparator.BY_TIME_DESC);
      BaseActivity.mailQueue = mailQueue;
      applyDeviceList(resp);
      AutoLogin.loginEnabled = true;
      EventCenter.post("OnLoginSuccess", null, true);
   }
}
