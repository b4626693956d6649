/*
 * Stand-in: the support library never held this class. It hands on to the served
 * com.github.machinarius:preferencefragment, a support-library fragment for framework preferences.
 */
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
