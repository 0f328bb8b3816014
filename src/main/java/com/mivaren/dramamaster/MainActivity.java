/*
 * Hosts the Flutter UI and answers its calls on one method channel, dispatching each method name
 * to native work. That work covers WeChat login, sharing and mini-program launch, web pages in
 * WebviewActivity, encryption, device id, package and channel info, privacy consent and opening
 * the market. onCreate records this activity in DramaMasterApplication.currentActivity, and the
 * WeChat helpers build their API object from that field, so they depend on onCreate having run.
 * The app label is cached in appName on first use. The code sent with package info is generated
 * once and then kept in ConfigStore.
 */
package com.mivaren.dramamaster;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.mivaren.dramamaster.util.Encryptor;
import com.mivaren.dramamaster.util.DeviceId;
import com.mivaren.dramamaster.util.IdGenerator;
import com.lemonvp.dramagather.DramaMasterApplication;
import com.lemonvp.dramagather.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;

public class MainActivity extends FlutterActivity {
    /**
     * Filled lazily by the appname and OpenWebview handlers; if the lookup fails it stays null and
     * the next call tries again.
     */
    private String appName = null;

    /**
     * Builds "&ch=<channel>&vc=<versionCode>&mc=<code>" from the manifest meta-data channel, the
     * version code and the stored code; for example, channel abc, version 12 and code m1 give
     * "&ch=abc&vc=12&mc=m1". It returns null on a package-manager exception or when application
     * info or meta-data is missing, and the pkgInfo handler turns that into an error. A missing
     * channel key does not fail: ch becomes the text "null".
     */
    private  String buildPkgInfo()
    {
        ApplicationInfo appInfo = null;
        PackageInfo pkgInfo=null;
        try {
            appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            pkgInfo = this.getPackageManager()
                    .getPackageInfo(getPackageName(),0);
        }
        catch (Exception exc) {
            Log.e("read meta data","ch = exc:"+exc.toString());
            return null;
        }
        if (appInfo == null) {
            Log.e("read meta data","ch = app info null");
            return null;
        }
        Bundle metaBundle = appInfo.metaData;
        if (metaBundle == null) {
            Log.e("read meta data","ch = metaBundle null");
            return null;
        }

        String ch = metaBundle.getString("UMENG_CHANNEL");
        Log.e("read meta data","ch = "+ch);
        if (pkgInfo == null) {
            return null;
        }
        Log.e("read pkg info","pkg info = "+pkgInfo.versionName + "  vc:"+pkgInfo.versionCode);
        String mc = ConfigStore.getCode();
        // A code is generated only when none is stored (null or empty), then saved so later calls
        // return the same value.
        if (mc == null || mc.length() == 0) {
            mc =  new IdGenerator().generate(this);
            ConfigStore.setCode(mc);
        }
        return "&ch=" + ch +"&vc=" + pkgInfo.versionCode + "&mc=" + mc;
    }


    /**
     * Returns the label as text, or null if the lookup throws.
     */
    private String getAppLabel() {
        String result = null;
        try {
            result =  String.valueOf(getPackageManager().getApplicationLabel(
                    this.getApplicationInfo()));
        } catch (Exception ignored) {
            // 取不到应用名时返回 null
        }

        return result;
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality value of 100 has no effect, and
     * returns the bytes used as WeChat thumbnails.
     */
    byte[] toPngBytes(Bitmap bm) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        Log.e("configureFlutterEngine", "config_engine");
        GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
        flutterEngine.getPlatformViewsController().getRegistry();
        // Every branch except WXLogin replies through result before returning. WXLogin hands
        // result to WXEntryActivity.login and does not reply itself. Unknown names get error code
        // "-100".
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.mivaren.dramamaster/nativeMethod")
                .setMethodCallHandler(
                        new MethodChannel.MethodCallHandler() {
                            @Override
                            public void onMethodCall(MethodCall call, MethodChannel.Result result) {

                                if (call.method.equals("WXLogin")){
                                    Log.e("Flutter Call Native", "wxlogin");
                                    WXEntryActivity.login(result);
                                }
                                else if (call.method.equals("OpenWebviewDrm")){
                                    // Arguments are expected as "title,url": the piece before the
                                    // first comma becomes the title and the next piece the url.
                                    // For example, "Help,x" gives title Help and url x. With no
                                    // comma, separated[1] throws.
                                    String  info = call.arguments.toString();
                                    String[] separated = info.split(",");

                                    Intent intent = new Intent(getBaseContext(), WebviewActivity.class);
                                    intent.putExtra("title", separated[0]);
                                    intent.putExtra("url", separated[1]);
                                    startActivity(intent);
                                    result.success("");
                                }
                                else if (call.method.equals("appname")) {
                                    if (appName == null) {
                                        appName = getAppLabel();
                                    }
                                    result.success(appName);
                                }
                                else if (call.method.equals("OpenWebview")){
                                    Log.e("Flutter Call Native", "open web view");
                                    Intent intent = new Intent(getBaseContext(), WebviewActivity.class);
                                    Bundle bundle = new Bundle();
                                    Log.e("test flutter method", "test flutter：" + call.arguments.toString());
                                    Log.e("test flutter method", "test flutter"+call.toString());
                                    if (appName == null) {
                                        appName = getAppLabel();
                                    }
                                    String url = "https://web.example/uagreement?app="+appName;
                                    // An argument of "1" selects the agreement page; any other
                                    // value selects the privacy page. Both pages receive the
                                    // cached app label as the app parameter.
                                    if (!call.arguments.toString().equals("1")){
                                        url = "https://web.example/uprivacy?app=" +appName;
                                    }
                                    bundle.putString("url", url);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    result.success("");

                                }
                                else if (call.method.equals("ShareMiniPro")){
                                    shareMiniProgram(call.arguments.toString());
                                    result.success("");
                                }
                                else if (call.method.equals("encrypt")) {
                                    // The Encryptor output is logged and returned unchanged.
                                    String encryptStr = Encryptor.encrypt(call.arguments.toString());
                                    Log.e("navtive method", "nm encryptStr = " + encryptStr);
                                    result.success(encryptStr);
                                }
                                else if (call.method.equals("openmini")){
                                    openMiniProgram(call.arguments.toString());
                                    result.success("");
                                }
                                else if (call.method.equals("unid")){
                                    Log.e("navtive method", "navtive unid");
                                    DeviceId deviceId = new DeviceId(MainActivity.this);
                                    result.success(deviceId.getId());
                                }
                                else if (call.method.equals("shareweb")) {
                                    // call.argument returns null for a missing key, so end, title
                                    // and des must all be supplied, or toString throws.
                                    String end = call.argument("end").toString();
                                    String title = call.argument("title").toString();
                                    String des = call.argument("des").toString();
                                    shareWebpage(end, title, des);
                                    result.success("");
                                }
                                else if (call.method.equals("initEnv")) {
                                    DramaMasterApplication.instance.initEnv();
                                    result.success("");
                                }
                                else if (call.method.equals("pkgInfo")) {
                                    String pkgInfo = buildPkgInfo();
                                    if (pkgInfo == null) {
                                        // Error code "-100" with message "exc" means buildPkgInfo
                                        // returned null.
                                        result.error("-100", "exc", "");
                                    }
                                    else
                                        result.success(pkgInfo);
                                }
                                else if (call.method.equals("alPrviacyDec")) {
                                    // Consent is stored before the application is told to proceed.
                                    // SpalshActivity reads the same flag on later launches and
                                    // calls onPrivacyAgreed itself.
                                    ConfigStore.setPrivacyAccepted();
                                    DramaMasterApplication.instance.onPrivacyAgreed();
                                    result.success("");
                                }
                                else if (call.method.equals("showBanner")) {
                                    // This and the other ad methods below only acknowledge with an
                                    // empty string.
                                    result.success("");
                                }
                                else if (call.method.equals("hidBanner")) {
                                    result.success("");
                                }
                                else if (call.method.equals("showScreen")) {
                                    result.success("");
                                }
                                else if (call.method.equals("showInfoFlowAD")) {
                                    result.success("");
                                }
                                else if (call.method.equals("showPricesAD")) {
                                    result.success("");
                                }
                                else if (call.method.equals("showSliceAD")) {
                                    result.success("");
                                }
                                else if (call.method.equals("wlgch")) {
                                    // Answers with the fixed text "1682" whatever the arguments.
                                    result.success("1682");
                                }
                                else if (call.method.equals("openmarket")) {
                                    // openMarket ends the process after starting the store page,
                                    // so the reply may not reach Dart.
                                    openMarket(MainActivity.this, "com.lemonvp.dramagather");
                                    result.success("");
                                }
                                else {
                                    Log.e("MsgNotice","no method");
                                    // The third argument is null here, where the pkgInfo error
                                    // passes an empty string.
                                    result.error("-100", "", null);
                                }
                            }
                        });

    }

    void openMarket(final Context context, String strPackage) {

        String str = "market://details?id=" + strPackage;
        try {
            Uri uri = Uri.parse(str);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                System.exit(0);
            }
        });
    }

    /**
     * Launches the release build of the configured mini program. A non-empty query opens the page
     * path with from=<query>; an empty query leaves path unset.
     */
    public void openMiniProgram(String query) {
        final IWXAPI api = WXAPIFactory.createWXAPI(DramaMasterApplication.currentActivity, "YOUR_WX_APP_ID", true);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID";

        if (query.length() != 0) {
            req.path = "/pages/me/index?from=" + query;
        }

        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    /**
     * Sends a mini-program card to a chat session with a fixed title, a fixed description and the
     * full-size launcher icon as its thumbnail.
     */
    public void shareMiniProgram(String query) {
        final IWXAPI api = WXAPIFactory.createWXAPI(DramaMasterApplication.currentActivity, "YOUR_WX_APP_ID", true);
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();

        miniProgramObj.webpageUrl = "http://www.qq.com"; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = "YOUR_SHARE_MINI_PROGRAM_ID";     // 小程序原始id

        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = "名家经典，戏曲评书，各种视频资源尽在其中";                    // 小程序消息title
        msg.description = "汇聚各个剧种，各种视频资源尽在其中";               // 小程序消息desc
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        msg.thumbData = toPngBytes(bmp);                      // 小程序消息封面图片

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis()); // transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;  // 会话场景
        api.sendReq(req);
    }

    /**
     * Shares a web page whose URL is a fixed page followed by the given query after "?"; for
     * example, "id=5" becomes "...dramaDetail.html?id=5". The launcher icon is scaled to 150x150
     * for the thumbnail.
     */
    public void shareWebpage(String query, String title, String des) {
        final IWXAPI api = WXAPIFactory.createWXAPI(DramaMasterApplication.currentActivity, "YOUR_WX_APP_ID", true);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "https://play.example/static/mp/dramaDetail.html?" + query;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = des;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
        // Recycled only after the scaled copy has been created, because scaling reads from bmp.
        bmp.recycle();
        msg.thumbData = toPngBytes(thumbBmp);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The "webpage" prefix keeps this transaction id distinct from the mini-program share,
        // which uses bare milliseconds.
        req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());
        req.message = msg;

        req.scene = SendMessageToWX.Req.WXSceneSession;//to session

        api.sendReq(req);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The WeChat helpers read this field to create their API object.
        DramaMasterApplication.currentActivity = this;


    }
}
