package example.moonsky.mmdiag;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferred network type that each collection sets.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
