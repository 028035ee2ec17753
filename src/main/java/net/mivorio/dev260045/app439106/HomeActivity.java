/*
 * Builds the home list from the class names in a string array, looking up each one's label in the
 * package manager, and starts the tapped class by name. Titles are filled in the same order as
 * classNames, so a list position indexes both arrays.
 */
package net.mivorio.dev260045.app439106;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the station screens named in R.array.activity_000_classes by their
 * manifest titles and opens the one tapped. The stations declare it as their parent, so their up
 * navigation leads back here.
 */
public class HomeActivity extends MivorioActivity {

    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because the click listener maps the tapped position back to this array.
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                // loadLabel returns the activity's manifest label, or the application's when the
                // activity sets none.
                titles[i] = packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A class the manifest does not declare could not be opened either.
                throw new IllegalStateException("Station not in the manifest: " + classNames[i], e);
            }
        }

        ListView list = (ListView) findViewById(R.id.station_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName with this context fills in the app's own package, so only classes
                // in this app can be opened.
                startActivity(new Intent().setClassName(HomeActivity.this, classNames[position]));
            }
        });
    }
}
