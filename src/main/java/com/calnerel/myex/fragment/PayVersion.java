/*
 * Keeps the maximum number of persons as a MAX_PERSON row in the settings provider, with st_name
 * as the key and st_val as the value. getMaxPerson reads it and setMaxPersonValue writes it, and
 * the other methods build on these two. firstInit writes the default of 1 only when no value can
 * be read, premium activation writes Integer.MAX_VALUE, and addToPayAccount raises the current
 * value by 3.
 */
package com.calnerel.myex.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.calnerel.myex.provider.SettingsContentProvider;

import java.util.concurrent.TimeUnit;

public class PayVersion {
    private final static int DEFAULT_ADD_MIN_PERSON = 3;
    public final static int DEFAULT_MAX_PERSON = 1;
    private final static String MAX_PERSON = "MAX_PERSON";

    public static void firstInit(Context context) {
        Integer maxPersonSetting = getMaxPerson(context);
        if (maxPersonSetting == null) {
            setMaxPersonValue(context, DEFAULT_MAX_PERSON);
        }
    }

    public static void activatePremiumPayAccount(Context context) {
        setMaxPersonValue(context, Integer.MAX_VALUE);
    }

    /**
     * Reads the current limit up to 10 times, with a 10 microsecond pause between tries, stopping
     * at the first non-null value. If no try returns a value, the limit becomes Integer.MAX_VALUE.
     * Otherwise 3 is added, so 1 becomes 4, and a stored Integer.MAX_VALUE wraps to -2147483646.
     */
    public static void addToPayAccount(Context context) {
        Integer maxPerson = null;

        int countAttempt = 0;
        final int MAX_COUNT_ATTEMPT = 10;

        while (maxPerson == null && countAttempt < MAX_COUNT_ATTEMPT) {
            maxPerson = getMaxPerson(context);
            countAttempt++;
            try {
                TimeUnit.MICROSECONDS.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is only printed and the loop goes on. The thread's interrupt flag
                // stays cleared.
                e.printStackTrace();
            }
        }

        if (maxPerson == null) {
            maxPerson = Integer.MAX_VALUE;
        } else {
            maxPerson = maxPerson + DEFAULT_ADD_MIN_PERSON;
        }
        setMaxPersonValue(context, maxPerson);
    }

    public static void setMaxPersonValue(Context context, int max) {
        Uri uri = SettingsContentProvider.SETTINGS_URI_CONTENT;

        ContentValues cv = new ContentValues();
        cv.put("st_name", MAX_PERSON);
        cv.put("st_val", max);

        context.getContentResolver().insert(uri, cv);
    }

    public static Integer getMaxPerson(Context context) {
        Integer maxPerson = null;
        Uri uri = SettingsContentProvider.SETTINGS_URI_CONTENT;

        Cursor cursor = context.getContentResolver().query(uri, null, "st_name = ?", new String[] { MAX_PERSON }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int colIndex = cursor.getColumnIndex("st_val");
            String value = cursor.getString(colIndex);
            if (!TextUtils.isEmpty(value)) {
                // Every non-digit is removed before parsing, so "12 " gives 12 and "-5" gives 5. A
                // value with no digits yields null, and more digits than an int holds make
                // parseInt throw.
                value = value.replaceAll("[^0-9]", "");
                if (!TextUtils.isEmpty(value)) {
                    maxPerson = Integer.parseInt(value);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return maxPerson;
    }

}
