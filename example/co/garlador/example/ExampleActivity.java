package co.garlador.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import co.garlador.garlador.Garlador;

/**
 * A host game's screen: starts the SDK and records its own content view while it is shown.
 */
public class ExampleActivity extends Activity {
    static final String LINK = "example-app:example-key:play";

    private View content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new View(this);
        content.setBackgroundColor(Color.rgb(30, 144, 255));
        setContentView(content);
        Garlador.start(this, LINK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Garlador.startRecording(content);
    }
}
