/*
 * Remembers recently seen tags with the time they were inserted, so a caller can treat a tag as
 * already passed for interPassageTime seconds. Tags come in as bytes, stored as uppercase hex, or
 * as strings, stored unchanged; lookups are plain key checks. A Handler task first runs five
 * seconds after construction and then every 800 ms, removing entries whose window has elapsed. A
 * tag may therefore still be found for up to about 800 ms after its window ends.
 */
package com.bratarex.dagdetectionuhf;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.util.ConcurrentModificationException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InterPassage {

    private Map<String, Long> InterPassageList = new HashMap<String, Long>();
    private int interPassageTime=0;

    private Runnable interPassageDeamon = new  Runnable() {
        @Override
        public void run() {

        Iterator it = InterPassageList.entrySet().iterator();
        try {
            while (it.hasNext()) {

                Map.Entry entry = (Map.Entry) it.next();

                long DateTag =  (long) entry.getValue();
                long now = new GregorianCalendar().getTimeInMillis();
                // With interPassageTime 3, a tag inserted at 10000 ms is removed by the first
                // sweep at or after 13000 ms.
                if ((DateTag + (interPassageTime*1000)) <= now)
                    it.remove();
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        // The sweep reschedules itself unconditionally, even after a
        // ConcurrentModificationException, and nothing here stops it.
        hndInterPassage.postDelayed(interPassageDeamon, 800);
        }
    };

    private Handler hndInterPassage;

    public InterPassage(int InterPassageTime)
    {
        interPassageTime = InterPassageTime;
        // Handler() binds to the Looper of the constructing thread, so every sweep runs on that
        // thread.
        hndInterPassage = new Handler();
        hndInterPassage.postDelayed(interPassageDeamon, 5000);
    }

    public void ChangeInterPassage(int InterPassageTime)
    {
        // Expiry is computed from the stored insertion time, so a new window applies to existing
        // entries at the next sweep.
        interPassageTime = InterPassageTime;
    }

    public void InsertInterPassage(byte[] tagHexadecimal) {
        try {
            String key = Common.getHexString(tagHexadecimal).toUpperCase();
            // Putting a key that already exists resets its timestamp and restarts its window.
            InterPassageList.put(key, new GregorianCalendar().getTimeInMillis());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void InsertInterPassage(String tagHexadecimal)
    {
        // Unlike the byte overload, this key is not uppercased, so string lookups must match its
        // case exactly.
        InterPassageList.put(tagHexadecimal, new GregorianCalendar().getTimeInMillis());
    }

    public boolean RechercheInterpassage(byte[] tag)
    {
        boolean TagPresent = false;
        try {
            String key = Common.getHexString(tag).toUpperCase();
            TagPresent = InterPassageList.containsKey(key);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return TagPresent;
    }

    public boolean RechercheInterpassage(String tag)
    {
        boolean TagPresent = false;
        TagPresent = InterPassageList.containsKey(tag);
        return TagPresent;
    }
}
