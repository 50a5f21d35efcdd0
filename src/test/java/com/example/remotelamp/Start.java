package com.example.remotelamp;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, where Robolectric stands in for the phone: opens MainActivity and prints
 * what its screen then shows. Run with `mvn test -Dtest=Start`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void openScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.InfoTextView)).getText());
        System.out.println("Brightness: " + ((TextView) activity.findViewById(R.id.Nindex)).getText());
        System.out.println("Copyright: " + ((TextView) activity.findViewById(R.id.Copyright)).getText());
        for (int id : new int[]{R.id.StartScanButton, R.id.ConnectButton, R.id.DisconnectButton}) {
            Button button = activity.findViewById(id);
            System.out.println("Button " + button.getText() + ": "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
    }
}
