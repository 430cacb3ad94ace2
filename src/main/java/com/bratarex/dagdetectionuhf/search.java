/*
 * Shows the passing history of one bib for one prestation and lets the user look up another bib.
 * onCreate reads the bib, prestation id, count and newline-separated occurrence records from a
 * JSON extra, and displayOccurrence renders them as a title and a scrolling list. The
 * manual-search button opens saisiedossard with request code RETURN_SEARCH_VALUE. onActivityResult
 * takes the bib it returns, queries TransmissionBDD with the zero-padded bib and the stored
 * idPrestation, replaces occurrence and count, and redraws. The OK button only finishes the
 * activity.
 */
package com.bratarex.dagdetectionuhf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class search extends Activity
{
    public TextView txtHisto;
    public TextView txtTitreHisto;

    private Button mOKSearch;
    private Button mSearch;

    /**
     * State for the displayed bib: occurrence holds one record per line, and an empty string means
     * the bib has no record, which is what displayOccurrence tests.
     */
    long count = 0;
    String occurrence = "";
    String idPrestation = "";
    String bib = "";

    /**
     * Request code passed to startActivityForResult for saisiedossard; onActivityResult ignores
     * results that carry any other code.
     */
    public final static int RETURN_SEARCH_VALUE = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String jsonInfos = extras.getString("search_value");

            try
            {
                // Keys are read in the order bib, idPrestation, count, occurrence. A missing extra
                // or key ends in the catch, so fields assigned before the failure keep their new
                // values and the rest keep their defaults.
                JSONObject t = new JSONObject(jsonInfos);

                this.bib = t.getString("bib");
                this.idPrestation = t.getString("idPrestation");
                this.count = t.getLong("count");
                this.occurrence = t.getString("occurrence");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        txtHisto = (TextView) findViewById(R.id.txtHisto);
        txtTitreHisto = (TextView) findViewById(R.id.txtTitreHisto);

        mOKSearch = (Button) findViewById(R.id.btnOKSearch);
        mOKSearch.setOnClickListener(setValueOnClicklistener);
        mSearch = (Button) findViewById(R.id.btnManualSearch);
        mSearch.setOnClickListener(setValueOnClicklistener);

        // Runs before the first layout pass, so the scroll step inside can find no layout yet, and
        // in that case the list stays where it is.
        displayOccurrence();
    }

    private void displayOccurrence()
    {
        try
        {
            // Both views are cleared first because the else branch builds them with append, and a
            // redraw after a new search would otherwise add to the old text.
            this.txtTitreHisto.setText("");
            this.txtHisto.setText("");

            if (occurrence.equals("")) {
                this.txtTitreHisto.setText(getResources().getString(R.string.no_occurrence) + bib);
                this.txtHisto.setText("");
            }
            else
            {
                String[] occurrenceRecord = occurrence.split("\n");
                // The title counts the records from the split, not from the count field; for
                // example, two lines in occurrence give "2" followed by the bib_occurrence string
                // and the bib.
                this.txtTitreHisto.append(occurrenceRecord.length + this.getResources().getString(R.string.bib_occurrence) + bib +"\n\n");
                this.txtTitreHisto.append("Rang      \t\tHeure         \t\tDate");

                for (int record = 0; record < occurrenceRecord.length; record++)
                {
                    /**
                     * Each record is split on ';'. Field 0 must hold a tab, and the text after its
                     * first tab is the rank; field 3 is shown as the time and field 4 as the date,
                     * so "a\t5;x;y;T;D" becomes "#5\t\tT\t\tD". A record with fewer fields or no
                     * tab throws, the empty catch ends the loop, and lines already appended stay
                     * without the scroll step.
                     */
                    String[] charac = occurrenceRecord[record].split(";");
                    this.txtHisto.append("#" + charac[0].split("\t")[1] + "\t\t" + charac[3] + "\t\t"+ charac[4] + "\n");
                }

                MoveHistoCarretToBottom();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Scrolls txtHisto so its last line is visible. If the text fits (the last line's bottom is
     * above the view height), it scrolls to the top; otherwise it scrolls by the overflow, so a
     * last line ending at 900 px in a 600 px view gives scrollTo(0, 300).
     */
    private void MoveHistoCarretToBottom()
    {
        // The scrolling movement method also lets the user scroll the list by touch.
        this.txtHisto.setMovementMethod(new ScrollingMovementMethod());
        final Layout layout = txtHisto.getLayout();

        if (layout != null)
        {
            int lineBottom = layout.getLineBottom(txtHisto.getLineCount() - 1);

            if (lineBottom < txtHisto.getHeight())
            {
                txtHisto.scrollTo(0, 0);
            }
            else
            {
                txtHisto.scrollTo(0, lineBottom - txtHisto.getHeight());
            }
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == RETURN_SEARCH_VALUE) {
            if (resultCode == RESULT_OK) {
                String returnValue = data.getStringExtra("Label_value");

                TextView labelBib = (TextView) findViewById(R.id.lblLabelNumber);

                // CANCEL and SIMULATION come back from saisiedossard as markers, not bibs, and
                // leave the screen unchanged.
                if (!returnValue.equals("CANCEL") && !returnValue.equals("SIMULATION")) {
                    try
                    {
                        this.bib = returnValue;

                        // Left-pads the bib to 7 chars, so "42" becomes "0000042". A bib longer
                        // than 7 chars throws here, before the store is opened, the catch swallows
                        // it, and only bib has changed.
                        String bibWithLeadingZeros = "0000000".substring(returnValue.length()) + returnValue;

                        // The store is opened only for this query and closed before the result is
                        // parsed.
                        TransmissionBDD bdd = new TransmissionBDD(this);
                        bdd.open();
                        String result = bdd.searchTransmission(idPrestation, bibWithLeadingZeros);

                        bdd.close();

                        // An empty result clears the occurrences, so the title shows the
                        // no_occurrence text with the new bib. Otherwise count becomes the number
                        // of lines; three newline-separated records give 3.
                        if (result.equals(""))
                        {
                            occurrence = "";
                            count = 0;
                            displayOccurrence();
                        }
                        else
                        {
                            String[] transmissions = result.split("\n");
                            occurrence = result;
                            count = transmissions.length;

                            displayOccurrence();
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
    }

    private View.OnClickListener setValueOnClicklistener  = new View.OnClickListener(){
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.btnOKSearch:
                    // Returns to the calling activity without setting a result.
                    finish();
                    break;

                case R.id.btnManualSearch:
                    Intent intent = new Intent(com.bratarex.dagdetectionuhf.search.this, saisiedossard.class);
                    JSONObject msg = new JSONObject();

                    try
                    {
                        // saisiedossard receives a JSON extra whose utcOffsetValue is 0, and its
                        // answer comes back through onActivityResult under RETURN_SEARCH_VALUE.
                        msg.put("utcOffsetValue", 0);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    intent.putExtra("UTC_value", msg.toString());
                    startActivityForResult(intent, RETURN_SEARCH_VALUE);

                    break;
            }
        }
    };
}
