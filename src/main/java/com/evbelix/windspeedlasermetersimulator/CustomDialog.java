/*
 * Shows a title-less rating dialog from the dialog_rate layout with two buttons. Rate opens the
 * store page for the caller's own package, and close only dismisses. Both buttons dismiss, so the
 * dialog never stays up after a press.
 */
package com.evbelix.windspeedlasermetersimulator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

public class CustomDialog extends Dialog {

    public CustomDialog(final Activity activity, final Context ctx) {
        super(activity);
        // Android needs window features requested before content is set, so this line must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
                // Without a store app, startActivity would throw ActivityNotFoundException, so the
                // intent starts only when something resolves it.
                if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
                dismiss();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
