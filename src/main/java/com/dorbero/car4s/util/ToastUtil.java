/*
 * Parses a server reply given as a JSON array string and shows a short Toast based on its first
 * element, where "1" means success and "0" means failure. The three methods differ only in the
 * text they show: the server's second element, caller-supplied messages, or no toast at all on
 * success.
 */
package com.dorbero.car4s.util;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

public class ToastUtil {
    /**
     * Returns true only for "1". A null result shows nothing and returns false, and text that is
     * not a JSON array throws JSONException.
     */
    public static boolean maketoastbyhost(Context context, String result) throws JSONException {
        boolean ifsuccessornot = false;
        JSONArray jay = null;
        if (result != null) {
            jay = new JSONArray(result);
        }
        if (jay != null) {
            // optString yields "" for a missing index, so an empty array, or any first value other
            // than "0" or "1", shows nothing and returns false.
            if (jay.optString(0).equals("0")) {
                Toast.makeText(context, jay.optString(1),
                        Toast.LENGTH_SHORT).show();
            } else if (jay.optString(0).equals("1")) {
                Toast.makeText(context, "恭喜您，绑定成功",
                        Toast.LENGTH_SHORT).show();
                ifsuccessornot = true;
            }
        }
        return ifsuccessornot;
    }

    public static boolean maketoast(Context context, String result, String successmessage, String failmessage) throws JSONException {
        boolean ifsuccessornot = false;
        JSONArray jay = null;
        if (result != null) {
            jay = new JSONArray(result);
        }
        if (jay != null) {
            if (jay.optString(0).equals("0")) {
                Toast.makeText(context, failmessage,
                        Toast.LENGTH_SHORT).show();
            } else if (jay.optString(0).equals("1")) {
                Toast.makeText(context, successmessage,
                        Toast.LENGTH_SHORT).show();
                ifsuccessornot = true;
            }
        }
        return ifsuccessornot;
    }

    /**
     * Shows the server's message on failure but stays silent on success.
     */
    public static boolean maketoastforcarcondition(Context context, String result) throws JSONException {
        boolean ifsuccessornot = false;
        JSONArray jay = null;
        if (result != null) {
            jay = new JSONArray(result);
        }
        if (jay != null) {
            if (jay.optString(0).equals("0")) {
                Toast.makeText(context, jay.optString(1),
                        Toast.LENGTH_SHORT).show();
            } else if (jay.optString(0).equals("1")) {
                ifsuccessornot = true;
            }
        }
        return ifsuccessornot;
    }

}
