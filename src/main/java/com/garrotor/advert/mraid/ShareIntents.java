package com.garrotor.advert.mraid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Set of utility methods to create various kinds of share intents, such as SMS, Twitter, Facebook. These use Intents, as opposed to native API's, and, as such, need to handle the scenario
 * where a user may have multiple applications for handling each type of intent.
 */
class ShareIntents {

    /**
     * Creates an SMS intent. With an image, an application chooser is built
     * to share the image (usually via MMS).
     */
    static Intent createSmsIntent(Context context, String subject, String bodyText, String imageFile) {
        // Subject and body are joined by two platform line separators. Otherwise whichever one is
        // non-null is used, and when both are null the text is empty.
        String text = "";
        if (subject != null && bodyText != null) {
            text = String.format("%s%n%n%s", subject, bodyText);
        } else if (subject != null) {
            text = subject;
        } else if (bodyText != null) {
            text = bodyText;
        }

        // A null or empty imageFile takes the plain sms: branch, which does not need a package
        // lookup.
        if (!TextUtils.isEmpty(imageFile)) {
            // SEND/MMS requires that the user make a choice among applications, so we're building a list here.
            // We'll then build the chooser dialog using this list.

            Uri uri = Uri.parse("mms:");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            PackageManager packageManager = context.getPackageManager();
            // The mms: SENDTO query only finds candidate apps. Each app then gets an ACTION_SEND
            // intent carrying the image and pinned to that package.
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);

            if (resInfo.size() > 1) {
                List<Intent> targetedShareIntents = new ArrayList<>();
                // Sorting by label keeps the chooser in the same order for the same set of apps.
                Collections.sort(resInfo, new ResolveInfoComparator(context));

                for (ResolveInfo info : resInfo) {
                    Intent targeted = new Intent(Intent.ACTION_SEND);
                    targeted.putExtra(Intent.EXTRA_TEXT, text);
                    targeted.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFile)));
                    targeted.setType("image/*");
                    targeted.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targeted);
                }

                // createChooser takes one base intent and lists the rest as initial intents.
                // Removing the last sorted entry makes it the base, and since it is pinned to one
                // package it is not shown twice.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Complete action using");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                intent = chooserIntent;
            } else if (resInfo.size() == 1) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFile)));
                intent.setType("image/*");
                intent.setPackage(resInfo.get(0).activityInfo.packageName);
            } else {
                // No app handles mms:, so this returns null and callers must check for it.
                intent = null;
            }
            return intent;
        } else {
            // There is no recipient, and the text travels in the "sms_body" extra.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
            intent.putExtra("sms_body", text);
            return intent;
        }
    }

    /**
     * Creates an e-mail intent. With an image, an application chooser is built
     * to share the image.
     */
    static Intent createEmailIntent(Context context, String subject, String bodyText, String imageFile) {
        String text = "";
        if (subject != null && bodyText != null) {
            text = String.format("%s%n%n%s", subject, bodyText);
        } else if (subject != null) {
            text = subject;
        } else if (bodyText != null) {
            text = bodyText;
        }

        if (!TextUtils.isEmpty(imageFile)) {
            // The user has to choose among the mail applications, so we're building a list here.
            // We'll then build application chooser using this list.

            Uri uri = Uri.parse("mailto:");
            Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
            PackageManager packageManager = context.getPackageManager();
            // Same pattern as createSmsIntent, but candidates are apps handling mailto:.
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);

            if (resInfo.size() > 1) {
                List<Intent> targetedShareIntents = new ArrayList<>();
                Collections.sort(resInfo, new ResolveInfoComparator(context));
                for (ResolveInfo info : resInfo) {
                    Intent targeted = new Intent(Intent.ACTION_SEND);
                    targeted.putExtra(Intent.EXTRA_TEXT, text);
                    targeted.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFile)));
                    targeted.setType("image/*");
                    targeted.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targeted);
                }

                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Complete action using");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                intent = chooserIntent;
            } else if (resInfo.size() == 1) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFile)));
                intent.setType("image/*");
                intent.setPackage(resInfo.get(0).activityInfo.packageName);
            } else {
                // Returns null when no mail app is installed.
                intent = null;
            }
            return intent;
        } else {
            Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"));
            // No subject extra is set, because the subject is already merged into the text.
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return intent;
        }
    }

    /**
     * Creates a share intent targeted at the Twitter application, or null if it is not installed.
     */
    static Intent createTwitterIntent(Context context, String subject, String bodyText, String imageFile) {

        // The text passed to Twitter is a combination of subject and bodyText
        String text = "";
        if (subject != null && bodyText != null) {
            // Unlike the other builders, subject and body are joined on one line with ", ".
            text = String.format("%s, %s", subject, bodyText);
        } else if (subject != null) {
            text = subject;
        } else if (bodyText != null) {
            text = bodyText;
        }

        Intent tweetIntent;

        if (!TextUtils.isEmpty(imageFile)) {
            tweetIntent = new Intent(Intent.ACTION_SEND);
            tweetIntent.putExtra(Intent.EXTRA_TEXT, text);
            tweetIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFile)));
            tweetIntent.setType("image/*");
        } else {
            tweetIntent = new Intent(Intent.ACTION_SEND);
            tweetIntent.putExtra(Intent.EXTRA_TEXT, text);
            tweetIntent.setType("text/plain");
        }

        // Target the first matching Twitter application; return null if there is none.
        boolean resolved = false;
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(tweetIntent, 0)) {
            // The package name is lowercased and prefix-matched, so any package starting with this
            // name also counts.
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                tweetIntent.setPackage(resolveInfo.activityInfo.packageName);
                resolved = true;
                break;
            }
        }

        return resolved ? tweetIntent : null;
    }

    /**
     * Creates a share intent targeted at the Facebook application, or null if it is not installed.
     */
    static Intent createFacebookIntent(Context context, String bodyText, String imageFile) {
        // The subject is not accepted here; only the body text is shared.
        String text = bodyText != null ? bodyText : "";

        Intent shareIntent;

        if (!TextUtils.isEmpty(imageFile)) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFile)));
            shareIntent.setType("image/*");
        } else {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");
        }

        // Target the first matching Facebook application; return null if there is none.
        boolean resolved = false;
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(shareIntent, 0)) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                resolved = true;
                break;
            }
        }

        return resolved ? shareIntent : null;
    }

    /**
     * No package is set and the result is never null, so the system resolves the handler.
     */
    static Intent createGenericShareIntent(String subject, String bodyText, String imageFile) {
        String text = "";
        if (subject != null && bodyText != null) {
            text = String.format("%s%n%n%s", subject, bodyText);
        } else if (subject != null) {
            text = subject;
        } else if (bodyText != null) {
            text = bodyText;
        }

        if (!TextUtils.isEmpty(imageFile)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFile)));
            intent.setType("image/*");
            return intent;
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            return intent;
        }
     }

    /**
     * Sorts the resolve names in alpha order. This provides a basic stability scheme
     * in that the dialog will show the same set of items
     * every time for the same set of options.
     */
    private static class ResolveInfoComparator implements Comparator<ResolveInfo> {
        private final PackageManager packageManager;

        ResolveInfoComparator(Context context) {
            this.packageManager = context.getPackageManager();
        }

        @Override
        public int compare(ResolveInfo resolveInfoLeft, ResolveInfo resolveInfoRight) {
            return compareLabels(resolveInfoLeft, resolveInfoRight);
        }

        public int compareLabels(ResolveInfo resolveInfoLeft, ResolveInfo resolveInfoRight) {
            CharSequence leftLabel = resolveInfoLeft.loadLabel(packageManager);
            CharSequence rightLabel = resolveInfoRight.loadLabel(packageManager);
            // Case-insensitive, so "gmail" and "Gmail" compare equal. Collections.sort is stable,
            // so equal labels keep their query order.
            return leftLabel.toString().compareToIgnoreCase(rightLabel.toString());
        }
    }
}
