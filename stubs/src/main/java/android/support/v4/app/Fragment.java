package android.support.v4.app;

/**
 * Stand-in for the old support library's Fragment, which Glide 3.7 names in its with(...)
 * overloads and instanceof checks. The support library isn't served from Maven Central; the app
 * uses androidx, so no instance of this class is ever made.
 */
public class Fragment {
}
