/*
 * Main status screen of a network login client. On creation it reads saved settings from a
 * byte-masked file into DataStorage. It then asks DataStorage on a background thread for the
 * current session and, if none is linked and auto login is on, logs in with the saved credentials.
 * Each network call runs on its own thread and returns results through runOnUiThread, while a
 * spinner dialog stays up until that callback hides it. Once linked, a per-second Timer counts
 * DataStorage.connectTime and shows it as H:MM:SS, and resetComponent is the common path back to
 * the offline state.
 */
package velvetro.com.android_srun3k;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the view references found in onCreate, which every later handler and background callback
 * assumes are already set.
 */
public class MainActivity extends AppCompatActivity {
    /** The request code that ConnectNet_onClick starts the login screen with. */
    private final int LoginActivityRequestID = 0;
    /**
     * Self reference, set in onCreate, that the timer tasks use to post label updates to the UI
     * thread.
     */
    private MainActivity mainActivity;
    private TextView accountName;
    private TextView usedData;
    private TextView usedTime;
    private TextView ipAddress;
    private Button connectNet;
    private Button disconnectNet;
    private Button advancedConfig;
    /**
     * Shared spinner. Each network action shows it right after starting its thread, and each
     * result callback hides it again, so the same dialog is reused for every request.
     */
    private ProgressDialog progressDialog;
    /**
     * Drives the per-second session counter. Every path that starts counting replaces it with a
     * new Timer first, because a cancelled java.util.Timer accepts no new tasks.
     */
    private Timer tickTimer;
    /**
     * Written on the timer thread each tick, then read by the runnable posted to the UI thread to
     * set the elapsed-time label.
     */
    private String format_time = "";

    public void onBackPressed() {
        // Resetting before leaving stops the counter and marks DataStorage as not linked as the
        // screen closes.
        resetComponent();
        super.onBackPressed();
    }

    /** The counter belongs to this screen, so it stops when the screen is destroyed. */
    protected void onDestroy() {
        this.tickTimer.cancel();
        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.mainActivity = this;
        this.accountName = (TextView) findViewById(R.id.AccountName);
        this.usedData = (TextView) findViewById(R.id.UsedData);
        this.usedTime = (TextView) findViewById(R.id.UsedTime);
        this.ipAddress = (TextView) findViewById(R.id.IPAddress);
        this.connectNet = (Button) findViewById(R.id.ConnectNet);
        this.disconnectNet = (Button) findViewById(R.id.DisconnectNet);
        // Disconnect starts disabled and is enabled only on the paths that display a linked
        // session.
        this.disconnectNet.setEnabled(false);
        this.advancedConfig = (Button) findViewById(R.id.Advance);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The message reads "Please wait...".
        this.progressDialog.setMessage("请稍等...");
        this.progressDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss it while a request runs; only the result
        // callbacks hide it.
        this.progressDialog.setCancelable(false);
        this.tickTimer = new Timer();
        // Settings file in the app's private files directory. If it is missing, the catch below
        // creates it empty.
        File savedcfg_file = new File(getFilesDir(), "srun3k_saved");
        try {
            FileInputStream fin = new FileInputStream(savedcfg_file);
            String readstr = "";
            while (true) {
                try {
                    // Bytes are read one at a time and each is XORed with a fixed key to rebuild
                    // one character, so this reader only yields characters in the single-byte
                    // range.
                    int charac = fin.read();
                    if (charac == -1) {
                        break;
                    }
                    // saved config is XOR-obfuscated byte by byte
                    readstr = readstr + String.valueOf((char) (charac ^ 0xAB));
                } catch (IOException e1) {
                    // On a read error the file is deleted and the text cleared. The parse below
                    // then matches no branch, since the file no longer exists, and DataStorage
                    // keeps whatever it held.
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage("读取配置文件发生错误！");
                    alertDialog.setTitle("错误");
                    alertDialog.show();
                    if (savedcfg_file.exists()) {
                        savedcfg_file.delete();
                    }
                    readstr = "";
                    break;
                }
            }
            try {
                // The stream is closed even though the content is parsed afterwards; the whole
                // text is already held in readstr.
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A limit of -1 keeps trailing empty fields, so an empty last value still takes its
            // slot. The first two fields are the auto-login flag and the save-password flag, in
            // that order.
            String[] configs = readstr.split(",", -1);
            // Both flags true gives an eight-field layout: flags, name, password, acid,
            // mac_address, port, type. For example "true,true,u,p,a,m,o,t" sets user_name to "u"
            // and type to "t".
            if (configs[0].equals("true") && configs[1].equals("true")) {
                DataStorage.user_name = configs[2];
                DataStorage.user_password = configs[3];
                DataStorage.save_password = true;
                DataStorage.auto_login = true;
                DataStorage.acid = configs[4];
                DataStorage.mac_address = configs[5];
                DataStorage.port = configs[6];
                DataStorage.type = configs[7];
            } else if (configs[0].equals("false") && configs[1].equals("true")) {
                DataStorage.user_name = configs[2];
                DataStorage.user_password = configs[3];
                DataStorage.save_password = true;
                DataStorage.auto_login = false;
                DataStorage.acid = configs[4];
                DataStorage.mac_address = configs[5];
                DataStorage.port = configs[6];
                DataStorage.type = configs[7];
            } else if (configs[0].equals("false") && configs[1].equals("false")) {
                DataStorage.user_name = configs[2];
                DataStorage.save_password = false;
                DataStorage.auto_login = false;
                DataStorage.acid = configs[3];
                DataStorage.mac_address = configs[4];
                DataStorage.port = configs[5];
                DataStorage.type = configs[6];
            } else if (savedcfg_file.exists()) {
                savedcfg_file.delete();
                try {
                    savedcfg_file.createNewFile();
                } catch (IOException e2) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage("无法创建配置文件！");
                    alertDialog.setTitle("错误");
                    alertDialog.show();
                }
            }
        } catch (FileNotFoundException e) {
            try {
                // First run: with no file yet, an empty one is created and no DataStorage settings
                // are assigned.
                savedcfg_file.createNewFile();
            } catch (IOException e3) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage("无法创建配置文件！");
                alertDialog.setTitle("错误");
                alertDialog.show();
            }
        }
        try {
            // The session query runs off the UI thread. Every outcome, success or failure, posts a
            // UI runnable that hides the spinner.
            new Thread("XMLHttpRequest") {
                public void run() {
                    try {
                        DataStorage.getUserInfo();
                        // An existing session is displayed as it is, and no login is attempted
                        // even when auto login is on.
                        if (DataStorage.isLinked) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    accountName.setText(DataStorage.account_name);
                                    usedData.setText(DataStorage.used_data);
                                    ipAddress.setText(DataStorage.ip_address);
                                    // The old timer is cancelled before a fresh one is scheduled,
                                    // so at most one counter ticks from this path.
                                    tickTimer.cancel();
                                    tickTimer = new Timer();
                                    tickTimer.schedule(new TimerTask() {
                                        public void run() {
                                            // Example: connectTime 3725 gives hour 1, minute_l
                                            // 125, minute 2 and second 5, shown as "1:02:05".
                                            // Minutes and seconds are padded to two digits, hours
                                            // are not.
                                            long hour = (long) Math.floor(DataStorage.connectTime / 3600);
                                            long minute_l = (long) Math.floor(DataStorage.connectTime - hour * 3600);
                                            int minute = (int) Math.floor(minute_l / 60.0);
                                            int second = (int) Math.floor(DataStorage.connectTime - hour * 3600 - minute * 60);
                                            String minute_s = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);
                                            String second_s = second < 10 ? "0" + String.valueOf(second) : String.valueOf(second);
                                            format_time = String.valueOf(hour) + ":" + minute_s + ":" + second_s;
                                            // Labels may only change on the UI thread, so the text
                                            // is posted. connectTime grows after formatting, so
                                            // the first tick shows the value as it stood when the
                                            // timer started.
                                            mainActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    usedTime.setText(format_time);
                                                }
                                            });
                                            DataStorage.connectTime += 1;
                                        }
                                    }, 0, 1000);
                                    connectNet.setEnabled(false);
                                    disconnectNet.setEnabled(true);
                                    progressDialog.hide();
                                }
                            });
                            return;
                        }
                        // Not linked: with auto login the saved credentials are sent, otherwise
                        // the spinner is hidden and the screen stays offline.
                        if (DataStorage.auto_login) {
                            try {
                                DataStorage.Login(DataStorage.user_name, DataStorage.user_password);
                                // The reply is matched against exact strings. Each known login
                                // error gets a local warning, and anything else is shown raw after
                                // a "remote server message" prefix.
                                if (DataStorage.server_response.equals("success")) {
                                    // After a successful login the session is read again so the
                                    // labels have values to show.
                                    DataStorage.getUserInfo();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            accountName.setText(DataStorage.account_name);
                                            usedData.setText(DataStorage.used_data);
                                            ipAddress.setText(DataStorage.ip_address);
                                            tickTimer.cancel();
                                            tickTimer = new Timer();
                                            tickTimer.schedule(new TimerTask() {
                                                public void run() {
                                                    long hour = (long) Math.floor(DataStorage.connectTime / 3600);
                                                    long minute_l = (long) Math.floor(DataStorage.connectTime - hour * 3600);
                                                    int minute = (int) Math.floor(minute_l / 60.0);
                                                    int second = (int) Math.floor(DataStorage.connectTime - hour * 3600 - minute * 60);
                                                    String minute_s = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);
                                                    String second_s = second < 10 ? "0" + String.valueOf(second) : String.valueOf(second);
                                                    format_time = String.valueOf(hour) + ":" + minute_s + ":" + second_s;
                                                    mainActivity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            usedTime.setText(format_time);
                                                        }
                                                    });
                                                    DataStorage.connectTime += 1;
                                                }
                                            }, 0, 1000);
                                            connectNet.setEnabled(false);
                                            disconnectNet.setEnabled(true);
                                            progressDialog.hide();
                                        }
                                    });
                                } else if (DataStorage.server_response.equals("login_error#E2531: User not found.")) {
                                    // Warns that the user name does not exist.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.hide();
                                            alert("用户名不存在！", "警告");
                                        }
                                    });
                                } else if (DataStorage.server_response.equals("login_error#E2553: Password is error.")) {
                                    // Warns that the password is wrong.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.hide();
                                            alert("密码错误！", "警告");
                                        }
                                    });
                                } else if (DataStorage.server_response.equals("login_error#E2901: (Third party 1)Limit Users Err")) {
                                    // Warns that several clients logged in at the same time.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.hide();
                                            alert("同时使用了多个客户端登陆！", "警告");
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.hide();
                                            alert("远程服务器消息：" + DataStorage.server_response, "警告");
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // A failing login call resets the screen to offline and shows the
                                // exception message as an error.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        resetComponent();
                                        progressDialog.hide();
                                        alert(e.getMessage(), "错误");
                                    }
                                });
                            }
                        } else {
                            // No auto login: the only thing left to do is hide the spinner.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.hide();
                                }
                            });
                        }
                    } catch (Exception e2) {
                        // Failures of the first session query land here. The screen is reset to
                        // offline and the message shown.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                resetComponent();
                                progressDialog.hide();
                                alert(e2.getMessage(), "错误");
                            }
                        });
                    }
                }
            }.start();
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        // Shown after the thread starts. The thread's runnables are queued on this UI thread,
        // which is busy until onCreate returns, so they run after this show.
        this.progressDialog.show();
    }


    /**
     * Builds and shows a one-off dialog with the given message and title and no buttons of its
     * own.
     */
    public void alert(String msg, String title) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(msg);
        alertDialog.setTitle(title);
        alertDialog.show();
    }


    public void ConnectNet_onClick(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        // The login screen's result comes back to onActivityResult under LoginActivityRequestID.
        startActivityForResult(intent, LoginActivityRequestID);
    }

    @TargetApi(3)
    public void DisconnectNet_onClick(View view) {
        // Asks "Disconnect?" before doing anything.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("是否要断开连接？");
        alertDialog.setTitle("信息");
        // "否" only closes the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // "Yes" sends the logout on a new thread. The screen is reset to offline whatever the
        // reply, and only "logout_ok" counts as success; any other reply is shown as a warning.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Thread("DisconnectXMLHttpRequest") {
                    public void run() {
                        try {
                            DataStorage.disconnect(DataStorage.user_name);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    resetComponent();
                                    progressDialog.hide();
                                    if (DataStorage.server_response.equals("logout_ok")) {
                                        alert("注销成功", "信息");
                                    } else {
                                        alert(DataStorage.server_response, "警告");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    resetComponent();
                                    progressDialog.hide();
                                    alert(e.getMessage(), "错误");
                                }
                            });
                        }
                    }
                }.start();
                // Shown from the dialog's click handler on the UI thread, so it comes before the
                // callback that hides it.
                progressDialog.show();
            }
        });
        alertDialog.show();
    }

    public void AdvancedConfig_onClick(View view) {
        Intent intent = new Intent(this, AdvancedActivity.class);
        // Opens the advanced settings screen without waiting for a result.
        startActivity(intent);
    }

    public void RefreshInfo_onClick(View view) {
        // Re-queries the session. The outcome depends on whether a session was already shown.
        new Thread("GetInfoXMLHttpRequest") {
            public void run() {
                try {
                    // When a session was shown, the refresh only checks that it still exists.
                    // Labels and timer are left alone, and if isLinked is now false the screen is
                    // reset with an "account went offline" warning.
                    if (DataStorage.isLinked) {
                        DataStorage.getUserInfo();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.hide();
                                if (!DataStorage.isLinked) {
                                    resetComponent();
                                    alert("您的账号已下线！", "警告");
                                }
                            }
                        });
                        return;
                    }
                    // When nothing was shown, the same query may find a session, which is then
                    // displayed the same way as at startup.
                    DataStorage.getUserInfo();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (DataStorage.isLinked) {
                                accountName.setText(DataStorage.account_name);
                                usedData.setText(DataStorage.used_data);
                                ipAddress.setText(DataStorage.ip_address);
                                tickTimer.cancel();
                                tickTimer = new Timer();
                                tickTimer.schedule(new TimerTask() {
                                    public void run() {
                                        long hour = (long) Math.floor(DataStorage.connectTime / 3600);
                                        long minute_l = (long) Math.floor(DataStorage.connectTime - hour * 3600);
                                        int minute = (int) Math.floor(minute_l / 60.0);
                                        int second = (int) Math.floor(DataStorage.connectTime - hour * 3600 - minute * 60);
                                        String minute_s = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);
                                        String second_s = second < 10 ? "0" + String.valueOf(second) : String.valueOf(second);
                                        format_time = String.valueOf(hour) + ":" + minute_s + ":" + second_s;
                                        mainActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                usedTime.setText(format_time);
                                            }
                                        });
                                        DataStorage.connectTime += 1;
                                    }
                                }, 0, 1000);
                                connectNet.setEnabled(false);
                                disconnectNet.setEnabled(true);
                            }
                            // The spinner is hidden whether or not a session was found.
                            progressDialog.hide();
                        }
                    });
                } catch (Exception e) {
                    // A failed query resets the screen and shows the exception message.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            resetComponent();
                            progressDialog.hide();
                            alert(e.getMessage(), "错误");
                        }
                    });
                }
            }
        }.start();
        // Shown after the thread starts, as in onCreate, so the hide posted by the thread comes
        // after it.
        this.progressDialog.show();
    }

    /**
     * Shared offline state used by back, disconnect and every error path. Buttons allow a new
     * connect, labels show "-", the counter stops and DataStorage is marked not linked.
     */
    public void resetComponent() {
        this.connectNet.setEnabled(true);
        this.disconnectNet.setEnabled(false);
        this.advancedConfig.setEnabled(true);
        DataStorage.isLinked = false;
        this.ipAddress.setText("-");
        this.usedData.setText("-");
        this.usedTime.setText("-");
        this.accountName.setText("-");
        // The cancelled timer cannot schedule again, which is why each path that starts the
        // counter builds a new Timer.
        this.tickTimer.cancel();
        // Zeroed so no earlier elapsed time is shown if counting starts again before a new value
        // is assigned.
        DataStorage.connectTime = 0l;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LoginActivityRequestID:
                // Any other result, such as the user backing out of the login screen, leaves the
                // screen unchanged.
                if (resultCode == RESULT_OK) {
                    // Runs only after the login screen reports success, and reads the new session
                    // to fill the labels.
                    new Thread("GetInfoXMLHttpRequest") {
                        public void run() {
                            try {
                                DataStorage.getUserInfo();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        accountName.setText(DataStorage.account_name);
                                        usedData.setText(DataStorage.used_data);
                                        ipAddress.setText(DataStorage.ip_address);
                                        tickTimer.cancel();
                                        tickTimer = new Timer();
                                        tickTimer.schedule(new TimerTask() {
                                            public void run() {
                                                long hour = (long) Math.floor(DataStorage.connectTime / 3600);
                                                long minute_l = (long) Math.floor(DataStorage.connectTime - hour * 3600);
                                                int minute = (int) Math.floor(minute_l / 60.0);
                                                int second = (int) Math.floor(DataStorage.connectTime - hour * 3600 - minute * 60);
                                                String minute_s = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);
                                                String second_s = second < 10 ? "0" + String.valueOf(second) : String.valueOf(second);
                                                format_time = String.valueOf(hour) + ":" + minute_s + ":" + second_s;
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        usedTime.setText(format_time);
                                                    }
                                                });
                                                DataStorage.connectTime += 1;
                                            }
                                        }, 0, 1000);
                                        connectNet.setEnabled(false);
                                        // Unlike the startup and refresh paths, this one also
                                        // disables the advanced settings button until
                                        // resetComponent enables it again.
                                        advancedConfig.setEnabled(false);
                                        disconnectNet.setEnabled(true);
                                        progressDialog.hide();
                                    }
                                });
                            } catch (Exception e) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        resetComponent();
                                        progressDialog.hide();
                                        alert(e.getMessage(), "错误");
                                    }
                                });
                            }
                        }
                    }.start();
                    // Stays up until the thread's callback hides it, on success or failure.
                    this.progressDialog.show();
                }
                return;
            // Other request codes are ignored.
            default:
                return;
        }
    }
}
