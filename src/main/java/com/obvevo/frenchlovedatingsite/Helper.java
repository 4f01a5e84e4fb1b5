/*
 * Two helpers shared by lists and forms: one turns a stored birth date into an age, the other
 * copies a view's filter controls into a request map.
 */
package com.obvevo.frenchlovedatingsite;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Helper {

    // birth date as yyyy-MM-dd -> age in whole years, "" when it can't be read
    public static String BirthDateToAge(String birthDate) {
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthDate));
        } catch (ParseException e) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        // The year difference is reduced when this year's birthday hasn't come yet. For example,
        // with a birth on month 5 day 15, on month 5 day 14 twenty-four years later the month
        // difference is 0 and 14 < 15, so the age is 23.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (month < 0 || (month == 0 && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return String.valueOf(age);
    }

    // the choices of the form_filters layout, only those made, as the API's keys
    public static void putFilters(View view, List<ProfilePlace> profilePlaceList, HashMap<String, String> map) {
        // If both radios were checked, the later put, "f", would win; with neither checked, no
        // gender key is added.
        if (((RadioButton) view.findViewById(R.id.radioMale)).isChecked()) {
            map.put("gender", "m");
        }
        if (((RadioButton) view.findViewById(R.id.radioFemale)).isChecked()) {
            map.put("gender", "f");
        }
        if (((CheckBox) view.findViewById(R.id.checkBoxLookingForMale)).isChecked()) {
            map.put("looking_for_male", "1");
        }
        if (((CheckBox) view.findViewById(R.id.checkBoxLookingForFemale)).isChecked()) {
            map.put("looking_for_female", "1");
        }
        // Position 0 adds no place; any other position indexes the same list the spinner's adapter
        // shows.
        int place = ((Spinner) view.findViewById(R.id.spinnerPlace)).getSelectedItemPosition();
        if (place > 0) {
            map.put("place", profilePlaceList.get(place).Code);
        }
    }
}
