/*
 * Tests the native side of the Dart channel by sending calls straight to the handler that
 * MainActivity registers on "com.mivaren.dramamaster/nativeMethod". Each test checks the Answer it
 * receives, plus the activities, broadcasts and WeChat messages the call leaves behind. setUp
 * clears ConfigStore.prefs and builds a fresh MainActivity before each test. WeChat is played
 * three ways: an installed package carrying the signature the SDK checks, the intents the SDK
 * starts, and a content provider that records mini-program launch arguments. WXEntryActivity is
 * built by hand and fed a response to finish the login round trip.
 */
package com.mivaren.dramamaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.mivaren.dramamaster.SpalshActivityTest.nextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lemonvp.dramagather.DramaMasterApplication;
import com.lemonvp.dramagather.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Dart side: each job is a call on the channel that MainActivity registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * registerApp sends a broadcast with this action, so counting these broadcasts counts
     * registrations, as the consent tests do.
     */
    static final String REGISTER_ACTION = "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER";
    private Application app;
    private MainActivity main;

    /**
     * What the Dart side receives for one call.
     */
    static class Answer implements MethodChannel.Result {
        /**
         * Set by every callback, so a test can tell a call still pending (WXLogin before WeChat
         * replies) from one already answered.
         */
        boolean answered;
        Object value;
        String code;
        String message;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            // notImplemented carries no code of its own, so it is recorded under this marker.
            code = "notImplemented";
        }
    }

    /**
     * Plays WeChat's provider, which takes mini-program launches.
     */
    public static class WeChatProvider extends ContentProvider {
        static String[] launchArgs;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Keeps the selection arguments of the last query; openMiniSetsThePathOnlyForAQuery
            // compares them with the expected launch parameters.
            launchArgs = selectionArgs;
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Android's PNG encoder ignores the quality; Robolectric's turns 100 into no compression, which
     * makes a 150x150 thumb too large for the WeChat SDK.
     */
    @Implements(Bitmap.class)
    public static class AndroidPngBitmap extends ShadowLegacyBitmap {
        @Implementation
        @Override
        protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
            // Quality 0 for PNG only; other formats keep the requested quality.
            return super.compress(format, format == Bitmap.CompressFormat.PNG ? 0 : quality, stream);
        }
    }

    @Before
    public void setUp() {
        // Clears ConfigStore's cached prefs before each test, the same step the tests later take
        // mid-test to check what survives a reload.
        ConfigStore.prefs = null;
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns at once, so the Answer may still be unanswered if the handler replies later, as
     * WXLogin does.
     */
    Answer call(String method, Object arguments) {
        Answer answer = new Answer();
        main.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("com.mivaren.dramamaster/nativeMethod", new MethodCall(method, arguments), answer);
        return answer;
    }

    /**
     * Installs a package that passes the WeChat SDK's check of WeChat's signature.
     */
    void installWeChat() throws Exception {
        // Reads the signature the SDK compares against from its private field, so the installed
        // package matches it.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /**
     * The message that the SDK handed to WeChat.
     */
    SendMessageToWX.Req sentMessage() {
        // The SDK starts WeChat's activity with the message in the extras; rebuilding the Req from
        // them shows what was sent.
        Intent toWeChat = nextStarted();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        return new SendMessageToWX.Req(toWeChat.getExtras());
    }

    long registrations() {
        // Counts every matching broadcast since the test began, not just those from the latest
        // call.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> REGISTER_ACTION.equals(intent.getAction())).count();
    }

    @Test
    public void unknownMethodAnswersError() {
        assertSame(main, DramaMasterApplication.currentActivity);
        Answer answer = call("noSuchMethod", null);
        // Unknown methods are answered with error code -100 and an empty message, not with
        // notImplemented.
        assertEquals("-100", answer.code);
        assertEquals("", answer.message);
    }

    @Test
    public void weChatLoginHandsTheAuthCodeToTheCall() throws Exception {
        installWeChat();
        Answer answer = call("WXLogin", null);
        // No answer yet: the result waits in WXEntryActivity until WeChat replies.
        assertFalse(answer.answered);
        SendAuth.Req req = new SendAuth.Req(nextStarted().getExtras());
        assertEquals("snsapi_userinfo", req.scope);

        // Plays WeChat's reply: a freshly built entry activity gets an auth response whose errCode
        // keeps the int default 0, the success code.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        entry.onResp(resp);
        assertEquals("auth-code", answer.value);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatRefusedOrMissingAnswersError() throws Exception {
        // With no WeChat package installed sendReq fails, so login answers -1 at once.
        Answer noWeChat = call("WXLogin", null);
        assertEquals("-1", noWeChat.code);

        installWeChat();
        Answer denied = call("WXLogin", null);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = SendAuth.Resp.ErrCode.ERR_AUTH_DENIED;
        resp.errStr = "denied";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        assertEquals(String.valueOf(SendAuth.Resp.ErrCode.ERR_AUTH_DENIED), denied.code);
        assertEquals("denied", denied.message);
    }

    WebviewActivity startedWebview() {
        Intent intent = nextStarted();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    static String loadedUrl(WebviewActivity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void openWebviewDrmShowsTitleAndUrl() {
        // The argument carries the title and the url joined by a comma; the call answers "" and
        // starts WebviewActivity with both.
        assertEquals("", call("OpenWebviewDrm", "名家经典,https://web.example/page?id=3").value);
        WebviewActivity page = startedWebview();
        assertEquals("名家经典", page.getTitle().toString());
        assertEquals("https://web.example/page?id=3", loadedUrl(page));
    }

    @Test
    public void openWebviewLoadsAgreementOrPrivacy() {
        // "1" selects the user agreement page and "2" the privacy page.
        call("OpenWebview", "1");
        assertEquals("https://web.example/uagreement?app=DramaMaster", loadedUrl(startedWebview()));
        call("OpenWebview", "2");
        assertEquals("https://web.example/uprivacy?app=DramaMaster", loadedUrl(startedWebview()));
    }

    @Test
    public void appNameIsTheLabel() {
        assertEquals("DramaMaster", call("appname", null).value);
    }

    @Test
    public void shareMiniProgramSendsItWithTheIcon() throws Exception {
        installWeChat();
        assertEquals("", call("ShareMiniPro", "x").value);
        SendMessageToWX.Req req = sentMessage();
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        // The SDK marks the mini program id with "@app".
        assertEquals("YOUR_SHARE_MINI_PROGRAM_ID@app", mini.userName);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        Bitmap cover = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The thumb data decodes back to a 48 px wide image, the icon the message carries.
        assertEquals(48, cover.getWidth());
    }

    @Test
    public void openMiniSetsThePathOnlyForAQuery() throws Exception {
        installWeChat();
        // Registers the recording provider under the authority the SDK queries for mini-program
        // launches.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        assertEquals("", call("openmini", "ad7").value);
        // The third launch argument is the page path with the call's argument appended as
        // from=ad7.
        assertArrayEquals(new String[]{"YOUR_WX_APP_ID", "YOUR_MINI_PROGRAM_ID", "/pages/me/index?from=ad7", "0", ""},
                WeChatProvider.launchArgs);
        call("openmini", "");
        // An empty argument leaves the path empty rather than ending in "from=".
        assertEquals("", WeChatProvider.launchArgs[2]);
    }

    @Test
    @Config(shadows = AndroidPngBitmap.class)
    public void shareWebSendsAPageWithA150pxThumb() throws Exception {
        installWeChat();
        // The end value is appended to the page URL, and title and des become the message's title
        // and description.
        Map<String, Object> args = new HashMap<>();
        args.put("end", "id=9");
        args.put("title", "Title");
        args.put("des", "About");
        assertEquals("", call("shareweb", args).value);
        SendMessageToWX.Req req = sentMessage();
        assertEquals("https://play.example/static/mp/dramaDetail.html?id=9",
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Title", req.message.title);
        assertEquals("About", req.message.description);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }

    @Test
    public void encryptDecryptsBackWithTheKey() throws Exception {
        String encrypted = (String) call("encrypt", "明文 text").value;
        // Decrypts with the same transformation and key as Encryptor, showing the call returns the
        // Base64 form of the ECB cipher text.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_ENCRYPT_KEY".getBytes(StandardCharsets.UTF_8), "AES"));
        assertEquals("明文 text", new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8));
    }

    @Test
    public void unidIsTheAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", call("unid", null).value);
        // Asked twice to show that the id does not change between calls.
        assertEquals("a1b2c3", call("unid", null).value);
    }

    @Test
    public void pkgInfoKeepsItsCode() {
        String first = (String) call("pkgInfo", null).value;
        // The 36 characters after mc= match the length of a UUID string from IdGenerator.
        assertTrue(first, first.matches("&ch=official&vc=1&mc=[0-9a-f-]{36}"));
        assertEquals(first, call("pkgInfo", null).value);
        // Dropping the cached prefs forces a reload, and the code must come back unchanged, so it
        // has to be stored rather than held only in memory.
        ConfigStore.prefs = null;
        assertEquals(first, call("pkgInfo", null).value);
    }

    @Test
    public void privacyConsentIsFoundByTheNextSplash() throws Exception {
        installWeChat();
        assertEquals("", call("alPrviacyDec", null).value);
        // Consent starts up at once, so registerApp has broadcast exactly once.
        assertEquals(1, registrations());

        ConfigStore.prefs = null;
        // Resetting both makes the next splash run as a new launch that must find the consent in
        // storage.
        DramaMasterApplication.firstLaunch = true;
        long start = android.os.SystemClock.uptimeMillis();
        Robolectric.buildActivity(SpalshActivity.class).setup();
        assertFalse(DramaMasterApplication.firstLaunch);
        // With consent on record the splash waits 3000 ms, not the 800 ms of a first launch.
        SpalshActivityTest.idleUntil(start, 2999);
        assertNull(nextStarted());
        SpalshActivityTest.idleUntil(start, 3000);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Still one: the splash's start-up path does not register again, because onPrivacyAgreed
        // starts up only once.
        assertEquals(1, registrations());
    }

    @Test
    public void initEnvStartsUpOnlyAfterConsent() throws Exception {
        installWeChat();
        call("initEnv", null);
        // Without consent on record initEnv registers nothing.
        assertEquals(0, registrations());
        ConfigStore.setPrivacyAccepted();
        assertEquals("", call("initEnv", null).value);
        // A repeated initEnv after consent still leaves a single registration.
        call("initEnv", null);
        assertEquals(1, registrations());
    }

    @Test
    public void adCallsAndChannelAnswerAsWritten() {
        for (String method : new String[]{"showBanner", "hidBanner", "showScreen", "showInfoFlowAD", "showPricesAD", "showSliceAD"}) {
            assertEquals(method, "", call(method, null).value);
        }
        // wlgch answers the string "1682".
        assertEquals("1682", call("wlgch", null).value);
    }

    @Test
    public void openMarketViewsTheAppsPage() {
        // The posted System.exit stays queued: the main looper is not run here.
        assertEquals("", call("openmarket", null).value);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.lemonvp.dramagather", intent.getDataString());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
