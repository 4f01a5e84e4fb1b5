/*
 * Entry screen. Without a stored simple_token it shows only the login and signup form. With one,
 * it starts WSService, reports last-seen with both stored tokens, and builds one action bar tab
 * per entry of R.array.sections. Each tab swaps a fragment into R.id.container through
 * onTabSelected. Login and signup hand the field text and the progress bar to APIHelper.
 */
package com.obvevo.frenchlovedatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty value decides the whole screen: the login form instead of the tabs.
        String simple_token = mSharedPreferences.getString("simple_token", "");

        if (TextUtils.isEmpty(simple_token)) {
            showLogin();
            // Returns before the main layout, the service and the tabs are set up, so none of them
            // exist on the login screen.
            return;
        }

        setContentView(R.layout.activity_main);
        // Runs on every creation while a token is stored; startService on a running service does
        // not create a second instance.
        startService(new Intent(this, WSService.class));
        APIHelper.updateLastSeen(this, simple_token, mSharedPreferences.getString("melon_token", ""));
        ((AnalyticsApplication) getApplication()).sendAnalytics("/main");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tabs follow the array order, and onTabSelected switches on these positions, so the array
        // and the switch must stay in the same order.
        for (String section : getResources().getStringArray(R.array.sections)) {
            actionBar.addTab(actionBar.newTab().setText(section).setTabListener(this));
        }
    }

    private void showLogin() {
        setContentView(R.layout.activity_login);
        ((AnalyticsApplication) getApplication()).sendAnalytics("/login");

        final EditText usernameEditText = (EditText) findViewById(R.id.editTextUsername);
        final EditText passwordEditText = (EditText) findViewById(R.id.editTextPassword);
        final EditText emailEditText = (EditText) findViewById(R.id.editTextEmail);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown at once; the raw field text is passed on unchecked, even when empty.
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.loginUser(MainActivity.this, progressBar, usernameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });

        findViewById(R.id.buttonSignup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Signup also sends the email field; login ignores it.
                APIHelper.melonCreateUser(MainActivity.this, progressBar, usernameEditText.getText().toString(), passwordEditText.getText().toString(), emailEditText.getText().toString());
            }
        });
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Fragment fragment;
        // Positions 0 to 5 map to fixed fragments. Any other position goes to SettingsFragment:
        // with seven sections, position 6 falls to default.
        switch (tab.getPosition()) {
            case 0:
                fragment = ProfileListFragment.newInstance(ProfileListFragment.LATEST);
                break;
            case 1:
                fragment = new SearchFragment();
                break;
            case 2:
                fragment = ProfileListFragment.newInstance(ProfileListFragment.FAVORITES);
                break;
            case 3:
                fragment = ProfileListFragment.newInstance(ProfileListFragment.FAVORITED_ME);
                break;
            case 4:
                fragment = ProfileListFragment.newInstance(ProfileListFragment.NOTIFICATIONS);
                break;
            case 5:
                fragment = new ShowProfileFragment();
                break;
            default:
                fragment = new SettingsFragment();
        }
        // replace drops the previous tab's fragment; the action bar commits this transaction, so
        // no commit is called here.
        ft.replace(R.id.container, fragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
