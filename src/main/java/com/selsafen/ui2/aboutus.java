/*
 * About screen that shows the installed version name and, on request, checks the store listing for
 * a newer one. fetchVersion, wired from the layout, shows a progress dialog and runs
 * VersionCheckTask. The task scrapes the version text from the app's store page with Jsoup in the
 * background, then on the UI thread compares it with the installed versionName through
 * compareVersions. The outcome picks the dialog: an update offer with a store link and a "Remind
 * Later" button when the installed version is older, an up-to-date notice otherwise, and an
 * unavailable notice when no version was found.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.voicebold.dialer.app.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class aboutus extends Activity {

    ProgressDialog progressDialog = null;

    /**
     * Raw AsyncTask, so params and the result are plain Objects; the result is the scraped version
     * String or null.
     */
    private final class VersionCheckTask extends AsyncTask {

        /**
         * Returns null on any failure, including a network error or the 30-second timeout. When no
         * element has itemprop=softwareVersion, first() returns null, the ownText call throws, and
         * the catch leaves null.
         */
        private String fetchStoreVersion() {
            String versionStr = null;

            try {
                Document doc = Jsoup
                        .connect(
                                "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=it")
                        .timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com").get();

                versionStr = doc.select("div[itemprop=softwareVersion]").first().ownText();

            } catch (Exception e) {
            }
            return versionStr;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return fetchStoreVersion();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            String playstoreVersion = (String) result;

            // After this dialog the try below still runs, and its null branch dismisses the
            // progress dialog.
            if (playstoreVersion == null) {
                showDialog("Application is unavailable", false, false);

            }
            try {
                PackageInfo pInfo = null;

                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                String currentVersion = pInfo.versionName;
                // An empty string is treated like null here, but it gets no dialog, only the
                // dismissal.
                if (playstoreVersion == null || playstoreVersion.isEmpty()) {

                    progressDialog.dismiss();

                } else {
                    progressDialog.dismiss();

                    // Only "<" offers the update; both ">" and "=" report up to date. Parts
                    // compare as numbers, so installed "1.2" against store "1.10" compares 2 with
                    // 10 and gives "<".
                    if (compareVersions(currentVersion, playstoreVersion)
                            .equals("<")) {
                        showDialog(
                                "There is a newer version of the App is available. Click Ok to update.",
                                true, true);

                    } else {
                        showDialog("Your version is up-to date", false, false);
                    }
                }

            } catch (Exception e) {
                // Reached if the package lookup fails or compareVersions throws on a non-numeric
                // part such as "2b". The progress dialog closes with no message.
                progressDialog.dismiss();
            }

        }
    }


    /**
     * With remindLater set, a second button is added that only dismisses. With openStore set, Ok
     * sends a VIEW intent for the store page, and the intent is dropped if no app can handle it.
     */
    public final void showDialog(String msg, boolean remindLater,
                           final boolean openStore) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);

            builder.setTitle("Info");
            builder.setCancelable(true);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if (openStore) {
                                try {
                                    startActivity(new Intent(
                                            "android.intent.action.VIEW",
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.dialer.app")));
                                } catch (ActivityNotFoundException activitynotfoundexception) {
                                }
                            }

                        }
                    });
            if (remindLater) {
                builder.setNegativeButton("Remind Later",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                            }
                        });
            }
            AlertDialog alert = builder.create();
            alert.show();

    }

    /**
     * Each tap creates a new progress dialog, which the task dismisses in onPostExecute.
     */
    public void fetchVersion(View view) {
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Please wait... ");

        progressDialog.show();
        new VersionCheckTask().execute();

    }

    /**
     * Compares dot-separated numeric parts from left to right and returns "<", ">" or "=".
     * Example: "1.2.0" against "1.2" matches through two parts; the extra "0" is not above zero,
     * so the result is "=". A non-numeric part makes Integer.valueOf throw NumberFormatException.
     */
    public static String compareVersions(String currentVersion,
                                         String playStoreVersion) {
        String[] vals1 = currentVersion.split("\\.");
        String[] vals2 = playStoreVersion.split("\\.");
        int i = 0;
        while (i <= vals1.length - 1 && i < vals2.length) {
            if (Integer.valueOf(vals1[i]) < Integer.valueOf(vals2[i])) {
                System.out.println("the 2nd one is greater");
                return "<";
            }
            if (Integer.valueOf(vals1[i]) > Integer.valueOf(vals2[i])) {
                System.out.println("the 1st one is greater");
                return ">";
            }
            i++;
        }
        // Parts past the end of the shorter version count as 0, so "1.2" is older than "1.2.1".
        for (; i < vals2.length; i++) {
            if (Integer.valueOf(vals2[i]) > 0) {
                return "<";
            }
        }
        // At most one of these two trailing loops has anything to read, since the loop above stops
        // when either array runs out.
        for (; i < vals1.length; i++) {
            if (Integer.valueOf(vals1[i]) > 0) {
                return ">";
            }
        }
        return "=";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PackageInfo pInfo = null;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus);

        TextView aboutview = (TextView) findViewById(R.id.about_view);


        // If the lookup fails, pInfo stays null; the exception in the next block is swallowed and
        // the view keeps its layout text.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        try
        {
            aboutview.setText("Version\n"+pInfo.versionName);
        }catch(Exception e)
        {
        }
    }
}
