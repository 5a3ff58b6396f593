/*
 * Builds an alert dialog for a social invite or share from the given texts and, on Send, hands the
 * post to the system share chooser. The constructor turns a null subject, link or message into an
 * empty string, sets the title and the scrolling body, and wires the two buttons. send() then
 * builds a plain-text ACTION_SEND from the stored fields. The body shows the raw long and short
 * messages, while the sent text uses only one of them.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;

/**
 * The built-in post dialog, shown when the game does not handle a social invite or share itself:
 * the subject as its title, the messages and the link, a Send button that hands the post to the
 * system's share chooser (subject, text and link) and a Close button.
 */
final class PropellerSDKSocialPostDialog extends AlertDialog
{
    // ******************************************************************************************
    // Private constants
    // ******************************************************************************************

    private static final int PADDING_DP = 20;

    private static final int SPACING_DP = 12;

    // ******************************************************************************************
    // Private (instance)
    // ******************************************************************************************

    private final Context mOwnerContext;

    private final PropellerSDKSocialAction mAction;

    private final String mSubject;

    private final String mText;

    private final String mLinkUrl;

    // ******************************************************************************************
    // Construction
    // ******************************************************************************************

    PropellerSDKSocialPostDialog(final Context context, final PropellerSDKSocialAction action,
        final String subject, final String longMessage, final String shortMessage,
        final String linkUrl)
    {
        super(context);

        // NOTE: getContext() gives the dialog's themed wrapper; the chooser is started from the
        // context that opened the dialog.
        mOwnerContext = context;
        mAction = action;
        // A null subject or link becomes an empty string, so the isEmpty checks and the text
        // building in send() never see null.
        mSubject = (subject == null) ? "" : subject;
        mLinkUrl = (linkUrl == null) ? "" : linkUrl;

        // NOTE: The long message is what gets sent; the short one stands in when it is missing.
        mText = TextUtils.isEmpty(longMessage)
            ? ((shortMessage == null) ? "" : shortMessage)
            : longMessage;

        // An empty subject falls back to the action's default title.
        setTitle(TextUtils.isEmpty(mSubject) ? getDefaultTitle() : mSubject);
        // The body gets the raw messages rather than mText, so both can be shown when they differ.
        setView(createContent(context, longMessage, shortMessage));
        setCancelable(true);

        setButton(
            BUTTON_POSITIVE,
            "Send",
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    send();
                }
            });

        setButton(
            BUTTON_NEGATIVE,
            "Close",
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    dialog.dismiss();
                }
            });
    }

    // ******************************************************************************************
    // Helpers
    // ******************************************************************************************

    private String getDefaultTitle()
    {
        // Only INVITE maps to "Invite"; any other action, null included, maps to "Share". The same
        // word also feeds the chooser title in send().
        return (mAction == PropellerSDKSocialAction.INVITE) ? "Invite" : "Share";
    }

    private ScrollView createContent(final Context context, final String longMessage,
        final String shortMessage)
    {
        // Converts the padding to pixels for the screen density. For example, 20 dp at density 2.0
        // gives 40 px at the sides and 20 px at the top.
        final int padding = toPixels(context, PADDING_DP);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);

        addText(context, layout, longMessage, 16.f, false);

        // The short message is shown only when it differs from the long one. TextUtils.equals
        // treats two nulls as equal, and addText drops an empty short message anyway.
        if (!TextUtils.equals(shortMessage, longMessage))
        {
            addText(context, layout, shortMessage, 14.f, false);
        }

        // The link uses the defaulted field, so a null link adds no row.
        addText(context, layout, mLinkUrl, 14.f, true);

        final ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        return scrollView;
    }

    private void addText(final Context context, final LinearLayout layout, final String text,
        final float sizeSp, final boolean link)
    {
        // Null and empty texts add no row, so the layout may end up with no rows at all.
        if (TextUtils.isEmpty(text))
        {
            return;
        }

        final TextView textView = new TextView(context);

        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setPadding(0, 0, 0, toPixels(context, SPACING_DP));

        if (link)
        {
            Linkify.addLinks(textView, Linkify.WEB_URLS);
        }

        layout.addView(textView);
    }

    private static int toPixels(final Context context, final int dp)
    {
        // Converts dp to whole pixels with rounding; for example, 12 dp at density 1.5 is 18 px.
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    private void send()
    {
        // The sent text is the message, then a newline, then the link. With message M and link L
        // it is "M\nL", and with only L it is "L". mText is never null, so the builder can start
        // from it.
        final StringBuilder text = new StringBuilder(mText);

        if (!TextUtils.isEmpty(mLinkUrl))
        {
            if (text.length() > 0)
            {
                text.append('\n');
            }

            text.append(mLinkUrl);
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        if (!TextUtils.isEmpty(mSubject))
        {
            intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        }

        intent.putExtra(Intent.EXTRA_TEXT, text.toString());

        final Context context = mOwnerContext;
        final Intent chooser = Intent.createChooser(intent, getDefaultTitle() + " via");

        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
        if (!(context instanceof Activity))
        {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try
        {
            context.startActivity(chooser);
        }
        catch (final ActivityNotFoundException exception)
        {
            // When no application can handle the chooser, the failure is only logged and the
            // dialog shows nothing further.
            PropellerSDKUtil.log(LogLevel.WARN, exception, "No application can send the post");
        }
    }
}
