/*
 * Drives the real login, register and WeChat screens under Robolectric against a stub backend from
 * TestSupport.backend(), building each activity from the intent the previous screen started.
 * Helpers type into fields, click views and poll through TestSupport.waitFor for toasts, started
 * activities and stored data, so network replies are awaited rather than timed. openHome is the
 * common finish: it waits for HomeActivity's user and dictionary loads and checks that the saved
 * profile row matches the one in memory.
 */
package jaltatec.com.zktcgms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.Constants;
import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.activities.HomeActivity;
import jaltatec.com.zktcgms.ui.activities.LoginActivity;
import jaltatec.com.zktcgms.ui.activities.RegisterActivity;
import jaltatec.com.zktcgms.wxapi.WXEntryActivity;
import stubs.backend.BackendServer;

/** Log in, register, WeChat login, each ending on HomeActivity with the profile stored. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A fresh stub per test; tests add users and read issued codes through it.
     */
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.waitFor("click", () -> true);
    }

    private static void waitForToast(String text) {
        // Only the latest toast is compared, so a later toast with other text hides an earlier
        // match.
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent waitForStart(Class<?> cls) {
        // One-element array because the lambda cannot assign a local; it carries the matched
        // intent out.
        Intent[] next = new Intent[1];
        TestSupport.waitFor("start of " + cls.getSimpleName(), () -> {
            // getNextStartedActivity removes the intent it returns, so intents for other
            // activities are consumed and dropped while polling.
            next[0] = shadowOf(app).getNextStartedActivity();
            return next[0] != null && cls.getName().equals(next[0].getComponent().getClassName());
        });
        return next[0];
    }

    /** HomeActivity opened with the intent; waits for its pull of the user info and dictionaries. */
    private UserProfile openHome(Intent intent) throws Exception {
        // Kept so the wait can tell, by reference, when HomeActivity has stored a new profile
        // object.
        UserProfile before = AppConfigUtil.getUSERPROFILE();
        Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Done when the profile object differs and both the sex and complications dictionaries
        // have entries.
        TestSupport.waitFor("user info and dictionaries", () -> AppConfigUtil.getUSERPROFILE() != before
                && !DictItem.getItemsFromType("sex").isEmpty() && !DictItem.getItemsFromType("complications").isEmpty());
        // Reads the row back by the in-memory user id, so the assertions check what was saved, not
        // just what is held.
        UserProfile stored = AppConfigUtil.getDatabaseHelper(app).getUserProfileStringDao().queryForId(AppConfigUtil.getUSERPROFILE().getUser_id());
        assertEquals(AppConfigUtil.getUSERPROFILE().getToken(), stored.getToken());
        assertNotNull(stored.getToken());
        return stored;
    }

    private LoginActivity login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A null phone keeps whatever the screen filled in, which the fresh-start case relies on.
        if (phone != null) type(login, R.id.login_phone, phone);
        type(login, R.id.login_password, password);
        click(login, R.id.login_button);
        return login;
    }

    @Test
    public void logInWithPhoneAndPasswordAndAgainOnAFreshStart() throws Exception {
        String id = server.addUser("13800000101", "secret1").get("user_id").getAsString();
        login("13800000101", "secret1");
        UserProfile stored = openHome(waitForStart(HomeActivity.class));
        assertEquals(id, stored.getUser_id());
        assertEquals("13800000101", stored.getMobileNumber());

        AppConfigUtil.init(app); // a fresh start: the phone of the previous user is filled in
        LoginActivity again = login(null, "secret1");
        assertEquals("13800000101", ((EditText) again.findViewById(R.id.login_phone)).getText().toString());
        assertEquals(id, openHome(waitForStart(HomeActivity.class)).getUser_id());
    }

    @Test
    public void loginShowsThePresenterAndServerMessages() throws Exception {
        server.addUser("13800000102", "secret1");
        // Seven digits are refused on the screen before any request, so the toast is checked
        // without waiting.
        login("1380000", "secret1");
        assertEquals("请输入有效用户名/电话！", ShadowToast.getTextOfLatestToast());
        // A five-character password is refused locally as well; the server's refusal below arrives
        // later and is awaited.
        login("13800000102", "12345");
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        LoginActivity refused = login("13800000102", "secret2");
        waitForToast("密码错误");
        assertTrue(refused.findViewById(R.id.login_button).isEnabled());
        assertFalse(refused.isFinishing());
        assertNull(AppConfigUtil.getUSERPROFILE());

        // A reply with an empty body: the wait ends with the model's failure message.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with 204 and no body (length -1), on a free port chosen through port
        // 0.
        bare.createContext("/", ex -> {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        bare.start();
        try {
            // Points the app's client at this server; it is stopped in finally so the port is
            // released even if a wait fails.
            AppConfigUtil.setServerUrl(app, "http://127.0.0.1:" + bare.getAddress().getPort() + "/");
            LoginActivity unread = login("13800000102", "secret1");
            waitForToast("登录失败");
            assertTrue(unread.findViewById(R.id.login_button).isEnabled());
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void theServersWrittenInTheCodeAreReachedOverHttps() {
        // null drops the set address, so requests use the addresses written in the client.
        AppConfigUtil.setServerUrl(app, null);
        // An empty entity is enough because request() only builds the HTTP request without sending
        // it.
        HttpExchangeEntityBase none = AppConfigUtil.getGson().fromJson("{}", HttpExchangeEntityBase.class);
        assertTrue(new ZionHttpClient().getLoginService().getDictNew(none).request().isHttps());
        assertTrue(new ZionHttpClient().getEquipmentService().getDeviceManufactureInfo(none).request().isHttps());
        assertTrue(ZionHttpClient.getReportBaseUrl().startsWith("https://"));
    }

    /** The register screen reached from the login screen, asked for a code for the phone. */
    private RegisterActivity registerScreen(String phone) {
        click(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.login_register);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, waitForStart(RegisterActivity.class)).setup().get();
        type(reg, R.id.register_phone, phone);
        click(reg, R.id.register_get_code);
        return reg;
    }

    @Test
    public void registerWithThePrintedCodeThenLogIn() throws Exception {
        RegisterActivity reg = registerScreen("13800000103");
        waitForToast("验证码已发送");
        // The stub records the last code sent to each phone.
        type(reg, R.id.register_code, server.lastCode("13800000103"));
        type(reg, R.id.register_password, "secret1");
        reg.findViewById(R.id.register_agreement).performClick();
        click(reg, R.id.register_button);
        UserProfile stored = openHome(waitForStart(HomeActivity.class));
        assertEquals(server.user("13800000103").get("user_id").getAsString(), stored.getUser_id());
        assertEquals("secret1", server.user("13800000103").get("password").getAsString());
        assertEquals("13800000103", stored.getMobileNumber());
    }

    @Test
    public void registerRefusesABadPhoneShortPasswordWrongCodeAndNoAgreement() {
        // Ten digits starting with 2 are refused locally, and no code is issued.
        RegisterActivity reg = registerScreen("2380000010");
        assertEquals("请输入有效的手机号！", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastCode("2380000010"));
        type(reg, R.id.register_phone, "13800000104");
        click(reg, R.id.register_get_code);
        waitForToast("验证码已发送");
        String code = server.lastCode("13800000104");
        type(reg, R.id.register_code, code);
        type(reg, R.id.register_password, "12345");
        click(reg, R.id.register_button);
        assertEquals("请输入6位以上密码！", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.register_password, "secret1");
        // Picks a code that surely differs from the issued one: "000000", or "111111" when
        // "000000" is the real code.
        type(reg, R.id.register_code, code.equals("000000") ? "111111" : "000000");
        click(reg, R.id.register_button);
        waitForToast("验证码错误");
        type(reg, R.id.register_code, code);
        click(reg, R.id.register_button);
        // With code and password right, the unticked agreement box is the last check; no account
        // is created.
        waitForToast("请接受用户协议！");
        assertNull(server.user("13800000104"));
        assertFalse(reg.isFinishing());
    }

    /** WeChat's answer to the app's auth request, sent through the SDK's own channel as the WeChat app does. */
    private Intent weChatAuthReply(String code) {
        // errCode 0 is ERR_OK, so WXEntryActivity takes the token-exchange branch.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.errCode = 0;
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=" + Constants.WX_APP_ID;
        args.bundle = b;
        // The SDK's channel starts this app's entry activity with the bundle; waitForStart then
        // takes that intent off the started-activity queue.
        MMessageActV2.send(app, args);
        return waitForStart(WXEntryActivity.class);
    }

    @Test
    public void logInWithWeChatCreatesTheAccountOnFirstUse() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_wechat); // the SDK finds no WeChat app here: the request goes nowhere
        // The login screen is registered as the receiver of the WeChat result before the reply
        // arrives.
        assertSame(login, ZionHttpClient.mWxCallback);
        // Building WXEntryActivity from the reply runs onResp, which exchanges the code with the
        // stub and completes the login.
        Robolectric.buildActivity(WXEntryActivity.class, weChatAuthReply("wx-code-105")).setup();
        UserProfile first = openHome(waitForStart(HomeActivity.class));
        assertNotNull(first.getOpenId());
        assertNotNull(first.getAccess_token());
        assertTrue(first.getMembername().startsWith("微信用户"));

        AppConfigUtil.init(app); // next start: the stored WeChat token signs in to the same account
        click(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.login_wechat);
        // The same user id shows that no second account was created.
        assertEquals(first.getUser_id(), openHome(waitForStart(HomeActivity.class)).getUser_id());
    }
}
