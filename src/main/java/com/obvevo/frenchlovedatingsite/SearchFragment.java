/*
 * Profile search tab with two ways in: a filter form and a username box. Search rebuilds the
 * shared map from the form and asks APIHelper.profileSearch to fill one result list; show more
 * repeats the call with the same map. The username search clears the list and hides show more
 * first. Ages become a birth date range before sending, and tapping a row opens
 * ShowProfileActivity for that username.
 */
package com.obvevo.frenchlovedatingsite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SearchFragment extends Fragment {
    /**
     * The inflated layout, kept so that readForm can find the form fields after onCreateView
     * returns.
     */
    private View view;
    /**
     * Filters from the last Search press; show more reuses them, so editing the form without
     * pressing Search does not change later pages.
     */
    private HashMap<String, String> map = new HashMap<>();
    /**
     * Shared by the spinner's adapter and putFilters, so a selected position indexes the list that
     * was shown.
     */
    private List<ProfilePlace> profilePlaceList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        final Button showMoreButton = (Button) view.findViewById(R.id.buttonShowMore);
        final EditText usernameEditText = (EditText) view.findViewById(R.id.editTextUsername);
        // Hidden until a search starts.
        progressBar.setVisibility(View.GONE);

        final List<ResultProfile> resultProfileList = new ArrayList<>();
        final ResultProfileAdapter resultProfileAdapter = new ResultProfileAdapter(getActivity(), resultProfileList);
        listView.setAdapter(resultProfileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), ShowProfileActivity.class);
                // The position indexes resultProfileList, the adapter's backing list, so the
                // username matches the tapped row.
                intent.putExtra("username", resultProfileList.get(position).Username);
                startActivity(intent);
            }
        });

        String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("simple_token", "");
        Spinner placeSpinner = (Spinner) view.findViewById(R.id.spinnerPlace);
        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(getActivity(), profilePlaceList);
        placeSpinner.setAdapter(profilePlaceAdapter);
        APIHelper.getPlaces(getActivity(), token, placeSpinner, profilePlaceAdapter, profilePlaceList, "");
        ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/search");

        view.findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readForm();
                progressBar.setVisibility(View.VISIBLE);
                // A new search passes null for the button; show more passes the button itself.
                APIHelper.profileSearch(getActivity(), progressBar, map, listView, resultProfileAdapter, resultProfileList, null);
                // Show more appears only after a first filter search.
                showMoreButton.setVisibility(View.VISIBLE);
            }
        });

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.profileSearch(getActivity(), progressBar, map, listView, resultProfileAdapter, resultProfileList, showMoreButton);
            }
        });

        view.findViewById(R.id.buttonSearchUsername).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared and redrawn before the call so old results vanish at once; show more is
                // hidden because it would repeat the filter search, not this one.
                resultProfileList.clear();
                resultProfileAdapter.notifyDataSetChanged();
                showMoreButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.searchProfileWithUsername(getActivity(), usernameEditText.getText().toString(), resultProfileList, resultProfileAdapter, progressBar);
            }
        });
        return view;
    }

    private void readForm() {
        // Starts empty so that a filter left blank this time does not carry over from an earlier
        // search.
        map.clear();
        Helper.putFilters(view, profilePlaceList, map);
        // someone aged start..end was born after today - (end + 1) years and on or before today - start years
        String ageEnd = ((EditText) view.findViewById(R.id.editTextAgeEnd)).getText().toString();
        if (!TextUtils.isEmpty(ageEnd)) {
            // With ages 25 to 30, birth_date_start is today minus 31 years plus one day and
            // birth_date_end is today minus 25 years, so someone turning 31 today is excluded and
            // someone turning 25 today is included.
            map.put("birth_date_start", yearsAgo(Integer.parseInt(ageEnd) + 1, 1));
        }
        String ageStart = ((EditText) view.findViewById(R.id.editTextAgeStart)).getText().toString();
        if (!TextUtils.isEmpty(ageStart)) {
            map.put("birth_date_end", yearsAgo(Integer.parseInt(ageStart), 0));
        }
    }

    /**
     * Subtracts the years first, then adds the days, from the current device time; adding years to
     * a February 29 clamps to February 28 in a non-leap year.
     */
    private static String yearsAgo(int years, int plusDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        calendar.add(Calendar.DAY_OF_MONTH, plusDays);
        // Locale.US gives the same yyyy-MM-dd digits that Helper.BirthDateToAge parses.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }
}
