package velvetro.com.android_srun3k;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * The app's settings, its session state and its client for the campus network's login portal,
 * which answers plain HTTP at http://HOST:port.
 */
public class DataStorage {
    public static String HOST = "127.0.0.1";

    // Advanced settings. The saved file is split on commas, so no value may hold a comma.
    public static String acid = "1";
    public static String mac_address = "02:00:00:00:00:00";
    public static String port = "8080";
    public static String type = "1";

    public static String user_name = "";
    public static String user_password = "";
    public static boolean save_password = false;
    public static boolean auto_login = false;

    /** The portal's reply to the last Login or disconnect, as it came. */
    public static String server_response = "";

    public static boolean isLinked = false;
    public static String account_name = "-";
    public static String used_data = "-";
    public static String ip_address = "-";
    /** Seconds online. */
    public static long connectTime = 0;

    public static void Login(String name, String password) throws Exception {
        server_response = request("/login", "username=" + encode(name) + "&password=" + encode(password)
                + "&ac_id=" + encode(acid) + "&mac=" + encode(mac_address) + "&type=" + encode(type));
    }

    /** The portal answers "account,seconds online,bytes used,ip" for an online client. */
    public static void getUserInfo() throws Exception {
        String[] info = request("/info", "").split(",");
        isLinked = info.length == 4;
        if (isLinked) {
            account_name = info[0];
            connectTime = Long.parseLong(info[1]);
            used_data = readableSize(Long.parseLong(info[2]));
            ip_address = info[3];
        }
    }

    public static void disconnect(String name) throws Exception {
        server_response = request("/logout", "username=" + encode(name));
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String readableSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", size, units[unit]);
    }

    /** Posts the form to the portal and gives its reply. */
    private static String request(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", HOST, Integer.parseInt(port), path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8").trim();
        } finally {
            connection.disconnect();
        }
    }
}
