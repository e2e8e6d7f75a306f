/*
 * Shows and edits four advanced connection settings held in static DataStorage fields: onCreate
 * fills the text boxes from them, the OK handler writes the edited text back and closes, and the
 * cancel handler closes without writing anything.
 */
package velvetro.com.android_srun3k;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class AdvancedActivity extends AppCompatActivity{

    private EditText acid;
    private EditText mac_address;
    private EditText port;
    private EditText type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance);
        acid = (EditText)findViewById(R.id.acid);
        acid.setText(DataStorage.acid);
        mac_address = (EditText)findViewById(R.id.mac_address);
        mac_address.setText(DataStorage.mac_address);
        port = (EditText)findViewById(R.id.port);
        port.setText(DataStorage.port);
        type = (EditText)findViewById(R.id.type);
        type.setText(DataStorage.type);
    }

    /**
     * Stores the edited values only in memory; LoginActivity copies these same fields into its
     * saved file after the next successful login.
     */
    public void Advanced_onOkClicked(View v)
    {
        DataStorage.acid = acid.getText().toString();
        DataStorage.mac_address = MacFormat(mac_address.getText().toString());
        DataStorage.port = port.getText().toString();
        DataStorage.type = type.getText().toString();
        finish();
    }

    public void Advanced_onCancelClicked(View v)
    {
        finish();
    }

    /**
     * Replaces every hyphen with a colon and leaves all other characters as typed, e.g.
     * "AA-BB-CC-DD-EE-FF" becomes "AA:BB:CC:DD:EE:FF".
     */
    private String MacFormat(String mac)    //用冒号代替连字符
    {
        char[] char_arr = mac.toCharArray();
        for (int i=0;i<char_arr.length;i++)
            if (char_arr[i] == '-')
                char_arr[i] = ':';
        return String.valueOf(char_arr);
    }
}
