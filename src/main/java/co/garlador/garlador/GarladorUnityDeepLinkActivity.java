/*
 * Forwards the data URI of the launching intent to Garlador.handleDeepLink, then starts the
 * activity that the package's launch intent names and finishes itself, so a deep link is handed on
 * before the main activity opens.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.Window;

@Keep
public class GarladorUnityDeepLinkActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for a window with no title bar; this must happen before any content is set, and
        // this activity never sets any.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent != null) {
            Garlador.handleDeepLink(intent.getData());
        }

        Class<?> mainActivityClass = getMainActivityClass();
        Intent mainActivityIntent = new Intent(this, mainActivityClass);
        startActivity(mainActivityIntent);
        // Finishing right after starting the main activity takes this activity off the back stack,
        // so Back never returns to it.
        finish();
    }

    @Nullable
    private Class<?> getMainActivityClass() {
        PackageManager packageManager = getPackageManager();
        // Finds the launcher activity through the launch intent the package manager gives for this
        // package, then loads that class by name; any exception along the way, such as a missing
        // launch intent or component, is logged and the result stays null.
        Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());

        Class<?> mainActivityClass = null;
        try {
            String mainActivityClassName = intent.getComponent().getClassName();
            mainActivityClass = Class.forName(mainActivityClassName);
        } catch (Exception ex) {
            Logger.warn("Unable to find Main Activity Class: %s", ex.getMessage());
        }

        return mainActivityClass;
    }
}
