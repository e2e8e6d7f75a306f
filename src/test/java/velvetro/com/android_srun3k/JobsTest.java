package velvetro.com.android_srun3k;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** The jobs of the app, through its activities, against the portal stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String MAC = "02:00:00:00:00:00";
    private HttpServer portal;
    private String port;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, read back on the next line; alice's 1610612736
        // bytes are what the screen must show as 1.50 GB.
        portal = PortalServer.start(0, "alice:secret:1610612736", "bob:pw:2048");
        port = String.valueOf(portal.getAddress().getPort());
        DataStorage.port = port;
        // DataStorage keeps everything in static fields, so each test resets the settings, link
        // flag and counter here to start from first-start values.
        forgetSettings();
        DataStorage.isLinked = false;
        DataStorage.connectTime = 0;
    }

    @After
    public void stopPortal() {
        portal.stop(0);
    }

    @Test
    public void openShowsOnlineSessionCountingUp() throws Exception {
        // Opening a session before the screen exists means its first /info request finds alice
        // online at once.
        DataStorage.Login("alice", "secret");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        waitFor(() -> !spinning());
        assertEquals("alice", text(main, R.id.AccountName));
        // 1610612736 / 1024 / 1024 / 1024 = 1.5, so readableSize stops at the GB unit and formats
        // it with two decimals.
        assertEquals("1.50 GB", text(main, R.id.UsedData));
        assertEquals("127.0.0.1", text(main, R.id.IPAddress));
        assertFalse(main.findViewById(R.id.ConnectNet).isEnabled());
        assertTrue(main.findViewById(R.id.DisconnectNet).isEnabled());

        waitFor(() -> text(main, R.id.UsedTime).matches("0:00:0\\d"));
        // 3725 seconds is 1 h 2 min 5 s; the pattern also accepts 1:02:06 in case the counter
        // ticks once before the check.
        DataStorage.connectTime = 3725;
        waitFor(() -> text(main, R.id.UsedTime).matches("1:02:0[56]"));

        // The counter must halt when the screen is destroyed: after 1.5 s, long enough for at
        // least one one-second tick, the value must not have moved.
        screen.pause().stop().destroy();
        long counted = DataStorage.connectTime;
        Thread.sleep(1500);
        assertEquals(counted, DataStorage.connectTime);
    }

    @Test
    public void openOfflineOrWithoutPortal() throws Exception {
        MainActivity offline = open();
        assertEquals("-", text(offline, R.id.AccountName));
        assertTrue(offline.findViewById(R.id.ConnectNet).isEnabled());

        // The socket takes a free port and closes at the end of the block, so the port is very
        // likely unused and the screen's request should fail to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            DataStorage.port = String.valueOf(free.getLocalPort());
        }
        MainActivity unreachable = open();
        assertAlert("错误", null);
        // Only a non-empty message is required, because the error text comes from the failed
        // connection rather than from the portal.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        assertEquals("-", text(unreachable, R.id.UsedData));
    }

    @Test
    public void autoLoginAtOpen() throws Exception {
        // A wrong password makes the portal reply with login_error#E2553, which the screen must
        // map to its own warning text.
        save("true,true,alice,wrong,1," + MAC + "," + port + ",1");
        open();
        assertAlert("警告", "密码错误！");

        // carol is not among the accounts given to the portal, so the reply is login_error#E2531.
        save("true,true,carol,secret,1," + MAC + "," + port + ",1");
        open();
        assertAlert("警告", "用户名不存在！");

        save("true,true,alice,secret,1," + MAC + "," + port + ",1");
        MainActivity main = open();
        assertEquals("alice", text(main, R.id.AccountName));
        assertTrue(main.findViewById(R.id.DisconnectNet).isEnabled());
        main.resetComponent();
    }

    @Test
    public void loginFromConnect() throws Exception {
        DataStorage.user_name = "alice";
        DataStorage.user_password = "secret";
        MainActivity main = open();
        main.findViewById(R.id.ConnectNet).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        assertEquals("alice", text(login, R.id.UserName));
        assertEquals("secret", text(login, R.id.PasswordField));
        // Ticking auto login must force save password on and lock it, since an automatic login
        // needs the stored password.
        login.findViewById(R.id.AutoLogin).performClick();
        assertTrue(((CheckBox) login.findViewById(R.id.SavePassword)).isChecked());
        assertFalse(login.findViewById(R.id.SavePassword).isEnabled());

        login.findViewById(R.id.Login).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A successful login must leave a non-empty saved settings file in the app's files
        // directory.
        assertTrue(new File(login.getFilesDir(), "srun3k_saved").length() > 0);

        // The result is handed back to the main screen by hand, because these activities are built
        // separately rather than started by a real activity stack.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> text(main, R.id.AccountName).equals("alice"));
        // While online, the advanced settings button must be disabled.
        assertFalse(main.findViewById(R.id.Advance).isEnabled());
        assertTrue(main.findViewById(R.id.DisconnectNet).isEnabled());
        main.resetComponent();
    }

    @Test
    public void loginScreenRefusalsAndBack() throws Exception {
        MainActivity main = open();
        main.findViewById(R.id.ConnectNet).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        // With both fields empty, the account check fires first; the password check is reached
        // only once a name is present.
        login.findViewById(R.id.Login).performClick();
        assertAlert("警告", "请输入账号!");
        ((EditText) login.findViewById(R.id.UserName)).setText("alice");
        login.findViewById(R.id.Login).performClick();
        assertAlert("警告", "请输入密码!");

        ((EditText) login.findViewById(R.id.PasswordField)).setText("wrong");
        login.findViewById(R.id.Login).performClick();
        waitFor(() -> !spinning());
        // A portal error that has no specific mapping is shown with the server's reply appended
        // verbatim.
        assertAlert("警告", "远程服务器消息：login_error#E2553: Password is error.");

        // The test's own login registers alice with the default MAC; switching the MAC afterwards
        // makes the screen's login hit the E2901 reply for an account already online from another
        // MAC.
        DataStorage.Login("alice", "secret");
        DataStorage.mac_address = "02:00:00:00:00:01";
        ((EditText) login.findViewById(R.id.PasswordField)).setText("secret");
        login.findViewById(R.id.Login).performClick();
        waitFor(() -> !spinning());
        assertAlert("警告", "同时使用了多个客户端登陆！");
        // A refused login must keep the login screen open.
        assertFalse(login.isFinishing());

        login.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        // Cancelling must leave the main screen offline, with no progress dialog left showing.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertFalse(spinning());
        assertEquals("-", text(main, R.id.AccountName));
    }

    @Test
    public void settingsRememberedAtNextOpen() throws Exception {
        // Each pair is {auto login, save password}. There is no {true, false} pair because auto
        // login forces save password on.
        boolean[][] ticks = {{true, true}, {false, true}, {false, false}};
        for (boolean[] tick : ticks) {
            forgetSettings();
            DataStorage.acid = "7";
            DataStorage.mac_address = "0a:1b:2c:3d:4e:5f";
            DataStorage.type = "3";
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.UserName)).setText("alice");
            ((EditText) login.findViewById(R.id.PasswordField)).setText("secret");
            ((CheckBox) login.findViewById(R.id.SavePassword)).setChecked(tick[1]);
            if (tick[0]) {
                login.findViewById(R.id.AutoLogin).performClick();
            }
            login.findViewById(R.id.Login).performClick();
            waitFor(login::isFinishing);

            // The statics are cleared again so the assertions below can only pass if opening the
            // screen reads the settings back from the saved file.
            forgetSettings();
            open().resetComponent();
            assertEquals("alice", DataStorage.user_name);
            assertEquals(tick[1] ? "secret" : "", DataStorage.user_password);
            assertEquals(tick[0], DataStorage.auto_login);
            assertEquals(tick[1], DataStorage.save_password);
            assertEquals("7", DataStorage.acid);
            assertEquals("0a:1b:2c:3d:4e:5f", DataStorage.mac_address);
            assertEquals(port, DataStorage.port);
            assertEquals("3", DataStorage.type);
        }

        // A file with both flags false and no password field, whose last (type) field is empty,
        // must load type as an empty string.
        save("false,false,alice,1," + MAC + "," + port + ",");
        open().resetComponent();
        assertEquals("", DataStorage.type);
    }

    @Test
    public void logoutAsksThenEndsSession() throws Exception {
        DataStorage.user_name = "alice";
        DataStorage.Login("alice", "secret");
        MainActivity main = open();
        main.findViewById(R.id.DisconnectNet).performClick();
        assertAlert("信息", "是否要断开连接？");
        // The negative button must drop the request without contacting the portal, leaving the
        // session shown.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(spinning());
        assertEquals("alice", text(main, R.id.AccountName));

        // The session is ended behind the app's back, so the app's own logout gets
        // not_online_error, which is shown verbatim.
        DataStorage.disconnect("alice");
        main.findViewById(R.id.DisconnectNet).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !spinning());
        assertAlert("警告", "not_online_error");
        assertEquals("-", text(main, R.id.AccountName));

        // The session is reopened and refreshed so the next logout meets a live session and gets
        // logout_ok.
        DataStorage.Login("alice", "secret");
        main.findViewById(R.id.Refresh).performClick();
        waitFor(() -> !spinning());
        main.findViewById(R.id.DisconnectNet).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !spinning());
        assertAlert("信息", "注销成功");
        assertEquals("-", text(main, R.id.AccountName));
        assertTrue(main.findViewById(R.id.ConnectNet).isEnabled());
    }

    @Test
    public void refreshFindsNewAndDroppedSessions() throws Exception {
        MainActivity main = open();
        DataStorage.Login("alice", "secret");
        main.findViewById(R.id.Refresh).performClick();
        waitFor(() -> !spinning());
        assertEquals("alice", text(main, R.id.AccountName));
        assertTrue(main.findViewById(R.id.DisconnectNet).isEnabled());

        // Once the session is ended on the portal, /info answers not_online, which a refresh must
        // report and clear from the screen.
        DataStorage.disconnect("alice");
        main.findViewById(R.id.Refresh).performClick();
        waitFor(() -> !spinning());
        assertAlert("警告", "您的账号已下线！");
        assertEquals("-", text(main, R.id.AccountName));
    }

    @Test
    public void advancedSettingsKeptOnOkOnly() throws Exception {
        MainActivity main = open();
        main.findViewById(R.id.Advance).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AdvancedActivity.class.getName(), intent.getComponent().getClassName());

        AdvancedActivity cancelled = Robolectric.buildActivity(AdvancedActivity.class, intent).setup().get();
        assertEquals(MAC, text(cancelled, R.id.mac_address));
        assertEquals(port, text(cancelled, R.id.port));
        ((EditText) cancelled.findViewById(R.id.acid)).setText("9");
        // Cancel must discard the edited acid.
        cancelled.findViewById(R.id.AdvancedCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals("1", DataStorage.acid);

        AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class, intent).setup().get();
        ((EditText) advanced.findViewById(R.id.acid)).setText("9");
        ((EditText) advanced.findViewById(R.id.mac_address)).setText("0A-1B-2C-3D-4E-5F");
        ((EditText) advanced.findViewById(R.id.type)).setText("2");
        // OK must store the fields, and the MAC typed with dashes must be kept with colons.
        advanced.findViewById(R.id.AdvancedOk).performClick();
        assertTrue(advanced.isFinishing());
        assertEquals("9", DataStorage.acid);
        assertEquals("0A:1B:2C:3D:4E:5F", DataStorage.mac_address);
        assertEquals("2", DataStorage.type);
    }

    @Test
    public void backResetsStopsCounterAndCloses() throws Exception {
        DataStorage.Login("alice", "secret");
        MainActivity main = open();
        waitFor(() -> text(main, R.id.UsedTime).startsWith("0:00:0"));
        // Back must clear the screen and the link flag as well as finishing the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals("-", text(main, R.id.UsedTime));
        assertFalse(DataStorage.isLinked);
        // Waiting 1.5 s and idling runs any pending ticks; the counter must still be 0.
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, DataStorage.connectTime);
    }

    /** Opens the launcher screen and waits for its first request to the portal to end. */
    private static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A progress dialog shows while the first portal request runs.
        waitFor(() -> !spinning());
        return main;
    }

    /** Puts the login and advanced settings back as they are at the app's first start. */
    private static void forgetSettings() {
        DataStorage.user_name = "";
        DataStorage.user_password = "";
        DataStorage.auto_login = false;
        DataStorage.save_password = false;
        DataStorage.acid = "1";
        DataStorage.mac_address = MAC;
        DataStorage.type = "1";
    }

    /** Writes the saved settings file as the login screen does: each character XOR 0xAB. */
    private static void save(String settings) throws Exception {
        // US_ASCII suits these settings; characters outside ASCII would become '?' before the XOR.
        byte[] bytes = settings.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= (byte) 0xAB;
        }
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "srun3k_saved").toPath(), bytes);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean spinning() {
        // Every dialog shown so far is scanned, because a later alert can be on top of a progress
        // dialog that is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static void assertAlert(String title, String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the latest alert dialog could be a spinner; this
        // rules that out before checking the title.
        assertFalse(alert instanceof ProgressDialog);
        assertTrue(alert.isShowing());
        assertEquals(title, shadowOf(alert).getTitle().toString());
        // A null message lets callers check only the title when the text varies.
        if (message != null) {
            assertEquals(message, shadowOf(alert).getMessage().toString());
        }
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the handler posted by the button click before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass idles the main looper before testing, so work queued on the main looper is
            // handled and the condition is checked at least once even if the time is already up.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A 20 ms pause between polls gives background requests time to finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
