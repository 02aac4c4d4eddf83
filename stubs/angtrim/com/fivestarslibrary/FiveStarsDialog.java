// Small working replacement for the rate-this-app library: from the chosen launch on, until
// answered, asks for stars; then opens the store page, or an email to support.
package angtrim.com.fivestarslibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class FiveStarsDialog {
    private final Context context;
    private final String supportEmail;
    private final SharedPreferences prefs;
    private int highestUnhappyRating;
    private String title;
    private String message;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
        this.prefs = context.getSharedPreferences("rate_this_app", Context.MODE_PRIVATE);
    }

    public void setUpperBound(int highestUnhappyRating) {
        this.highestUnhappyRating = highestUnhappyRating;
    }

    // Counts this launch; shows the prompt once the caller has set it up.
    public void showAfter(int launchesBeforePrompt) {
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        if (launches >= launchesBeforePrompt && !prefs.getBoolean("answered", false)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRateText(String message) {
        this.message = message;
    }

    private void show() {
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("answered", true).apply();
                        Intent intent = ratingBar.getRating() > highestUnhappyRating
                                ? new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName()))
                                : new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
                        context.startActivity(intent);
                    }
                })
                .show();
    }
}
