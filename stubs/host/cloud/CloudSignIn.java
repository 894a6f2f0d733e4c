// Stand-in for the parts of the phone a cloud sign-in passes through, played by the run: the Google
// account on the device, the Play services account chooser (answers the app's chooser intent with an
// account), and the browser showing Dropbox's sign-in page (the run signs in on the local cloud
// server's page and hands the redirect back to the Dropbox SDK's AuthActivity).
package cloud;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class CloudSignIn {

    /** A Google account signed in on the device. */
    public static void addDeviceAccount(android.content.Context context, String name) {
        shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.google"));
    }

    /** The Play services account chooser the activity started: picks the account and returns it. */
    public static void chooseAccount(Activity activity, String name) {
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser =
                shadowOf(activity).getNextStartedActivityForResult();
        if (chooser == null || !"com.google.android.gms.common.account.CHOOSE_ACCOUNT".equals(chooser.intent.getAction())) {
            throw new IllegalStateException("No account chooser was started: " + (chooser == null ? null : chooser.intent));
        }
        // Any name is returned, even one never added with addDeviceAccount, while Play services'
        // chooser only hands back accounts that are on the device.
        Intent answer = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Dropbox sign-in the activity started through the SDK's Auth: runs its AuthActivity, signs
     * in as email on the sign-in page it opens in the browser, and gives the page's redirect (with
     * the token) back to AuthActivity, which finishes. The caller's activity then resumes.
     */
    public static void signInToDropbox(Activity activity, String email) throws IOException {
        Intent auth = shadowOf(activity).getNextStartedActivity();
        if (auth == null || !AuthActivity.class.getName().equals(auth.getComponent().getClassName())) {
            throw new IllegalStateException("Dropbox's AuthActivity was not started: " + auth);
        }
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // A browser would follow the redirect into the app; here it is caught from the Location
        // header and delivered to AuthActivity as a new intent.
        page.setInstanceFollowRedirects(false);
        page.setRequestMethod("POST");
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            // Only the email is posted, with no password or consent step as on Dropbox's real
            // sign-in page.
            out.write(("email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        String redirect = page.getHeaderField("Location");
        if (page.getResponseCode() != 302 || redirect == null) throw new IOException("Sign-in failed: " + page.getResponseCode());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        shadowOf(Looper.getMainLooper()).idle();
        if (!controller.get().isFinishing()) throw new IllegalStateException("AuthActivity did not finish");
        controller.pause().stop().destroy();
    }
}
