/*
 * Lets the user choose installed packages to exclude, editing in place the excluded set taken from
 * AppContext settings. onStart lists installed packages on a background thread and posts the
 * finished list back to the UI thread, where each tap toggles a package's membership. onStop saves
 * the set and restarts DozeService.
 */
package com.fenvalix.dozzzer.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.dozzzer.R;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.service.DozeService;
import com.fenvalix.dozzzer.view.ToolbarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ExcludeActivity extends AppCompatActivity {

    /**
     * Number of leading rows that start checked; it is written on the worker thread and read in
     * the posted Runnable.
     */
    private int checkedSize;
    private Set<String> excludeList;
    private List<App> allApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exclude);
        ToolbarUtil.apply(this);
        // The context must be initialised before settings() is read on the next line.
        AppContext.getInstance().init(getApplicationContext());
        // This mutable set is changed by row taps and saved only in onStop.
        excludeList = AppContext.settings().getExcludedList();
        getSupportActionBar().setTitle(R.string.exclude);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Created on the main thread in onStart, so the Runnable posted from the worker runs where
        // views may be touched.
        final Handler h = new Handler();
        findViewById(android.R.id.list).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                // Rebuilt on every onStart, so returning to the screen reloads packages and reads
                // the current in-memory exclusions.
                allApps = new ArrayList<>();
                List<PackageInfo> infos = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
                List<App> appsChecked = new ArrayList<>();
                List<App> apps = new ArrayList<>();
                for (PackageInfo resolveInfo : infos) {
                    if (resolveInfo == null || resolveInfo.packageName == null) continue;
                    String appName;
                    // Packages with no application info are shown by package name.
                    if (resolveInfo.applicationInfo == null) {
                        appName = resolveInfo.packageName;
                    } else {
                        appName = getPackageManager().getApplicationLabel(resolveInfo.applicationInfo).toString();
                    }
                    App app = new App(appName, resolveInfo.packageName);
                    // Excluded packages are kept apart so they can be placed first.
                    if (excludeList.contains(resolveInfo.packageName)) {
                        appsChecked.add(app);
                    } else {
                        apps.add(app);
                    }
                }

                // Only the unexcluded apps are sorted, by label through toString and
                // case-sensitively, so "Zed" comes before "abc"; excluded apps keep the package
                // manager's order.
                Collections.sort(apps, new Comparator<App>() {
                    @Override
                    public int compare(App app, App app2) {
                        return app.toString().compareTo(app2.toString());
                    }
                });
                // Excluded apps come first, so rows 0..checkedSize-1 are exactly the ones to
                // pre-check; for example, 3 excluded out of 40 packages checks rows 0, 1 and 2.
                checkedSize = appsChecked.size();
                allApps.addAll(appsChecked);
                allApps.addAll(apps);
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayAdapter<App> adapter = new ArrayAdapter<>(ExcludeActivity.this, android.R.layout.simple_list_item_multiple_choice, allApps);
                                ((ListView) findViewById(android.R.id.list)).setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
                                ((ListView) findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // In CHOICE_MODE_MULTIPLE the list flips the row's check itself,
                                // and this toggle keeps the set in step with it.
                                String pkg = adapter.getItem(position).getPkg();
                                if (excludeList.contains(pkg)) {
                                    excludeList.remove(pkg);
                                } else {
                                    excludeList.add(pkg);
                                }
                            }
                        });
                        // This runs after setAdapter, so the row positions already exist.
                        for (int i = 0; i < checkedSize; i++) {
                            ((ListView) findViewById(android.R.id.list)).setItemChecked(i, true);
                        }
                        // The progress view is swapped for the list only once the list is fully
                        // set up.
                        findViewById(R.id.progress).setVisibility(View.GONE);
                        findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                    }
                });

            }
        }.start();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {


        super.onStop();
        for (String s : excludeList) {
            // Logs each package in the set just before it is saved.
            Logger.logInfo("Saving " + s);
        }
        // The set is written on every stop, even when nothing changed, and DozeService is then
        // restarted with the application context.
        AppContext.settings().saveExcludedList(excludeList);
        DozeService.restart(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, just closes the screen; saving happens in onStop.
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    /**
     * Row model for the list; toString supplies both the label ArrayAdapter shows and the sort
     * key.
     */
    private class App {
        private String name;
        private String pkg;

        private App(String name, String pkg) {
            this.name = name;
            this.pkg = pkg;
        }

        private String getName() {
            return name;
        }

        private void setName(String name) {
            this.name = name;
        }

        private String getPkg() {
            return pkg;
        }

        private void setPkg(String pkg) {
            this.pkg = pkg;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
