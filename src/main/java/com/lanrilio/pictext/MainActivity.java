/*
 * Hosts MainFragment in the fragment container and requires a second back press within two seconds
 * to leave.
 */
package com.lanrilio.pictext;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    private long lastBackTime = 0;
    /**
     * Returns true only when the previous hinted press was at most 2000 ms ago; otherwise it shows
     * a hint and restarts the window. Example: presses at 0 s and 1.5 s exit, while presses at 0 s
     * and 3 s show the hint again.
     */
    public boolean confirmExit() {
        boolean result = false;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackTime > 2000) {
            Toast.makeText(getApplicationContext(), R.string.exit_hint,
                    Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        }
        else { //再次点击回退
            result = true;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (confirmExit()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // On recreation the FragmentManager restores the existing fragment, so a new one is added
        // only on a fresh start.
        if (fragment == null) {
            fragment = new MainFragment();
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
