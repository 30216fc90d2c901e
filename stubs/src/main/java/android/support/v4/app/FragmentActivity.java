package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the old support library's FragmentActivity, which Glide 3.7 names in its
 * with(...) overloads and instanceof checks. The support library isn't served from Maven Central;
 * the app's activities are androidx ones, so Glide treats them as plain activities.
 */
public class FragmentActivity extends Activity {
}
