/*
 * Static helpers that build intents for sharing text and for mail, SMS and phone links, and start
 * them from the given Context. The is* checks let a caller decide which share method fits a URL
 * before calling it. A Context that is not an activity may need FLAG_ACTIVITY_NEW_TASK, which
 * these helpers never add.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

/**
 * Hands text, mail, SMS and phone links to the apps that deal with them.
 */
public final class ShareManager
{
    private ShareManager() {}

    public static void shareWithAnyApp(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the user pick an app each time, and the subject doubles as its title.
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static boolean isMailtoUrl(String url) {
        return MailTo.isMailTo(url);
    }

    public static boolean isSmsUrl(String url) {
        // A case-sensitive prefix check, so "SMS:123" is not matched.
        return url.startsWith("sms:");
    }

    public static boolean isTelUrl(String url) {
        return url.startsWith("tel:");
    }

    public static void shareWithEmail(Context context, String to, String subject, String body) {
        // The bare "mailto:" URI limits the choice to mail apps, while the recipient travels in
        // EXTRA_EMAIL as a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    public static void shareWithSms(Context context, String url) {
        // The whole URL becomes the intent data, so "sms:12345" reaches the SMS app with its
        // number.
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }

    public static void shareWithTelephone(Context context, String url) {
        // ACTION_DIAL only fills in the dialer with the number; the user still has to place the
        // call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }
}
