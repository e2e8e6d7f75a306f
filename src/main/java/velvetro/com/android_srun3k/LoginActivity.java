/*
 * Takes an account name and password, runs DataStorage.Login on a worker thread, and turns the
 * reply left in DataStorage.server_response into one of two outcomes: a saved settings file plus
 * RESULT_OK, or an alert with RESULT_CANCELED. The check boxes and fields start from static
 * DataStorage values, and a successful login writes the typed values back there before saving.
 * Worker-thread results reach the screen only through runOnUiThread, where the shared progress
 * dialog is hidden or dismissed and the result is set. The settings file is one comma-joined line
 * whose characters are each XORed with 0xAB.
 */
package velvetro.com.android_srun3k;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LoginActivity extends AppCompatActivity{

    private EditText userName;
    private EditText passwordField;
    private CheckBox autoLogin;
    private CheckBox savePassword;

    private ProgressDialog progressDialog;
    /**
     * Holds this activity so the anonymous thread and its runnables can call runOnUiThread on it;
     * it is set once in onCreate.
     */
    private LoginActivity loginActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginActivity = this;

        autoLogin = (CheckBox) findViewById(R.id.AutoLogin);
        autoLogin.setChecked(DataStorage.auto_login);

        savePassword = (CheckBox) findViewById(R.id.SavePassword);
        savePassword.setChecked(DataStorage.save_password);
        // With auto login on, the save-password box is locked; its checked state still comes from
        // the stored flag.
        if (DataStorage.auto_login)
            savePassword.setEnabled(false);

        userName = (EditText)findViewById(R.id.UserName);
        userName.setText(DataStorage.user_name);
        passwordField = (EditText)findViewById(R.id.PasswordField);
        passwordField.setText(DataStorage.user_password);

        // One non-cancelable spinner is reused for every attempt: it is shown after each request
        // starts, hidden on failure so it can be shown again, and dismissed only on success.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍等...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onBackPressed()
    {
        // Leaving with back reports a cancel to the caller, just as every failed attempt does.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Auto login implies a saved password, so checking it forces the save box on and locks it;
     * unchecking only unlocks the box and leaves it checked.
     */
    public void AutoLogin_onClick(View v)
    {
        if (autoLogin.isChecked())
        {
            savePassword.setChecked(true);
            savePassword.setEnabled(false);
        }
        else
            savePassword.setEnabled(true);
    }

    /**
     * Builds a new dialog on every call; the worker thread reaches it only inside runOnUiThread.
     */
    public void alert(String content, String title)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
        alertDialog.setMessage(content);
        alertDialog.setTitle(title);
        alertDialog.show();
    }

    public void Login_onClick(View v)
    {
        // An empty account is checked before an empty password, so only one warning shows when
        // both are blank; the request thread starts only when both are non-empty.
        final AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();

        if (userName.getText().toString().equals(""))
        {
            alertDialog.setMessage("请输入账号!");
            alertDialog.setTitle("警告");
            alertDialog.show();
        }
        else if (passwordField.getText().toString().equals(""))
        {
            alertDialog.setMessage("请输入密码!");
            alertDialog.setTitle("警告");
            alertDialog.show();
        }
        else {
            // The fields are read inside the thread, both for the request and for what gets
            // stored, not captured before start.
            Thread XMLHttpRequestThread = new Thread("LoginXMLHttpRequest") {      //登录请求在子线程中执行，不阻塞UI线程
                @Override
                public void run() {
                    try
                    {
                        DataStorage.Login(userName.getText().toString(), passwordField.getText().toString());
                        // Replies are matched as exact strings, and anything not listed falls to
                        // the last branch. A null reply makes equals throw, which the outer catch
                        // reports.
                        if (DataStorage.server_response.equals("success"))
                        {
                            // The in-memory values are updated before the file is written, so they
                            // keep the new account even if saving fails below.
                            DataStorage.user_name = userName.getText().toString();
                            DataStorage.user_password = passwordField.getText().toString();
                            DataStorage.save_password = savePassword.isChecked();
                            DataStorage.auto_login = autoLogin.isChecked();
                            File file_path = new File(getFilesDir(), "srun3k_saved");
                            FileOutputStream file_stream = null;
                            try
                            {
                                file_stream = new FileOutputStream(file_path);
                                char char_text[];
                                // Field order is auto-login flag, save-password flag, account,
                                // password, acid, MAC, port, type. With both flags on, account "u"
                                // and password "p" give "true,true,u,p,..." (8 fields). The last
                                // branch leaves the password out and gives "false,false,u,..." (7
                                // fields); it also catches auto login on with saving off, writing
                                // false for both flags.
                                if (DataStorage.auto_login && DataStorage.save_password)
                                {
                                    char_text = (
                                            "true" + "," + "true" + "," + DataStorage.user_name + "," + DataStorage.user_password +
                                                    "," + DataStorage.acid + "," + DataStorage.mac_address + "," + DataStorage.port + "," + DataStorage.type
                                    ).toCharArray();
                                }
                                else if (!DataStorage.auto_login && DataStorage.save_password)
                                {
                                    char_text = (
                                            "false" + "," + "true" + "," + DataStorage.user_name + "," + DataStorage.user_password +
                                                    "," + DataStorage.acid + "," + DataStorage.mac_address + "," + DataStorage.port + "," + DataStorage.type
                                    ).toCharArray();
                                }
                                else
                                {
                                    char_text = (
                                            "false" + "," + "false" + "," + DataStorage.user_name +
                                                    "," + DataStorage.acid + "," + DataStorage.mac_address + "," + DataStorage.port + "," + DataStorage.type
                                    ).toCharArray();
                                }

                                // Each char is widened to int and XORed with 0xAB, e.g. 'a' (0x61)
                                // becomes 0xCA; XORing with 0xAB again gives back the character.
                                int xored_char_text[] = new int[char_text.length];
                                for (int i=0;i<char_text.length;i++)
                                {
                                    xored_char_text[i] = char_text[i];
                                    xored_char_text[i] ^= 0xAB;     //异或处理，避免以明文存储
                                }
                                try {
                                    // Writes one value per call; FileOutputStream.write(int)
                                    // stores only the low eight bits of each.
                                    for (int xored_char_t : xored_char_text) {
                                        file_stream.write(xored_char_t);
                                    }
                                    try {
                                        file_stream.close();
                                    }
                                    catch (IOException StreamCloseErr)
                                    {
                                        // A failed close after a complete write is only printed,
                                        // and the login still counts as successful below.
                                        StreamCloseErr.printStackTrace();
                                    }
                                }
                                catch (IOException FileWriteErr)
                                {
                                    // On a write failure the stream is closed and the partly
                                    // written file removed, and the thread returns before the
                                    // success runnable can run.
                                    try {
                                        file_stream.close();
                                    }
                                    catch (IOException StreamCloseErr)
                                    {
                                        StreamCloseErr.printStackTrace();
                                    }
                                    if (file_path.exists())
                                    {
                                        file_path.delete();     //删除残留文件（因为可能只写了一半）
                                    }
                                    loginActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.hide();
                                            setResult(Activity.RESULT_CANCELED);    //发生错误时返回RESULT_CANCELED
                                            alert("写入配置文件时发生错误!", "错误");
                                        }
                                    });
                                    return;
                                }
                            }
                            catch (FileNotFoundException FileOpenErr)
                            {
                                try
                                {
                                    // Opening failed, so the file is created here; whether or not
                                    // creation works, this attempt still ends as a write error
                                    // with RESULT_CANCELED.
                                    file_path.createNewFile();
                                }
                                catch (IOException FileCreateErr)
                                {
                                    loginActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.hide();
                                            setResult(Activity.RESULT_CANCELED);
                                            alert("无法创建配置文件！", "错误");
                                        }
                                    });
                                    return;
                                }
                                loginActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.hide();
                                        setResult(Activity.RESULT_CANCELED);
                                        alert("写入配置文件时发生错误!", "错误");
                                    }
                                });
                                return;
                            }
                            loginActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reached only when the file was fully written; the dialog is
                                    // dismissed rather than hidden because the activity finishes
                                    // with RESULT_OK.
                                    progressDialog.dismiss();
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            });
                        }
                        else if (DataStorage.server_response.equals("username_error"))
                        {
                            loginActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.hide();
                                    setResult(Activity.RESULT_CANCELED);
                                    alert("用户名不存在！", "警告");
                                }
                            });
                        }
                        else if (DataStorage.server_response.equals("password_error"))
                        {
                            loginActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.hide();
                                    setResult(Activity.RESULT_CANCELED);
                                    alert("密码错误！", "警告");
                                }
                            });
                        }
                        else if (DataStorage.server_response.equals("login_error#E2901: (Third party 1)Limit Users Err"))
                        {
                            loginActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.hide();
                                    setResult(Activity.RESULT_CANCELED);
                                    alert("同时使用了多个客户端登陆！", "警告");
                                }
                            });
                        }
                        else
                        {
                            // Unrecognized replies are shown verbatim after a fixed prefix.
                            loginActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.hide();
                                    setResult(Activity.RESULT_CANCELED);
                                    alert("远程服务器消息：" + DataStorage.server_response, "警告");
                                }
                            });
                        }
                    }
                    catch (Exception XMLHttpRequestErr)
                    {
                        // Any exception from the request or the reply handling ends here, and its
                        // message becomes the alert text.
                        loginActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.hide();
                                setResult(Activity.RESULT_CANCELED);
                                alert(XMLHttpRequestErr.getMessage(), "错误");
                            }
                        });
                    }
                }
            };
            XMLHttpRequestThread.start();
            // The dialog is shown after the thread starts; runnables the thread posts with
            // runOnUiThread run only after this handler returns, so hide or dismiss always follows
            // show.
            progressDialog.show();
        }
    }
}
