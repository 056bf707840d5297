package uk.co.lannovia.pebbleglance;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

/**
 * A ListPreference whose dialog lets several entries be checked. The value stays ONE String: the
 * checked entry values joined by SEPARATOR (calendar ids, so "," is safe), so getString reads it.
 */
public class MultiSelectListPreference extends ListPreference {
    /** Joins the stored values; readers split on it. */
    public static final String SEPARATOR = ",";

    private boolean[] checked;

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectListPreference(Context context) {
        super(context);
    }

    /**
     * Checks are restored from the stored value each time the dialog opens. The positive button
     * that DialogPreference set stays (ListPreference's own single-choice setup is not called).
     */
    @Override
    protected void onPrepareDialogBuilder(Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        List<String> stored = storedValues();
        checked = new boolean[entries.length];
        for (int i = 0; i < entries.length && i < values.length; i++)
            checked[i] = stored.contains(values[i].toString());
        builder.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
    }

    /**
     * OK saves the checked values, in entry order; Cancel keeps the old value.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] values = getEntryValues();
        if (!positiveResult || checked == null)
            return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < checked.length && i < values.length; i++) {
            if (checked[i]) {
                if (sb.length() > 0)
                    sb.append(SEPARATOR);
                sb.append(values[i]);
            }
        }
        String value = sb.toString();
        if (callChangeListener(value))
            setValue(value);   // persistString and notifyChanged
    }

    /**
     * The checked entries' names joined by ", " ("" when none), for the summary.
     */
    public String getCheckedEntriesString() {
        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        List<String> stored = storedValues();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.length && i < values.length; i++) {
            if (stored.contains(values[i].toString())) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(entries[i]);
            }
        }
        return sb.toString();
    }

    /**
     * ListPreference.getSummary runs the summary through String.format, so a '%' in a calendar
     * name is doubled here to come out as written.
     */
    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary == null ? null : summary.toString().replace("%", "%%"));
    }

    private List<String> storedValues() {
        String v = getValue();
        if (v == null || v.isEmpty())
            return Arrays.asList(new String[0]);
        return Arrays.asList(v.split(java.util.regex.Pattern.quote(SEPARATOR)));
    }
}
