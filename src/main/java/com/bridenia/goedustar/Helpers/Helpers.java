/*
 * Shared UI helpers for dialogs. getActivityFromContext walks a context's wrapper chain to find
 * its Activity. Every dialog method then posts to that Activity's UI thread, builds an AlertDialog
 * with the title in colored HTML, and shows it. After showing, it tints the platform title divider
 * if the theme has one. The error dialogs only offer an OK button. The yes/no prompts report the
 * user's choice through a DialogInterface.OnClickListener or the OkayCancelListener defined here.
 */
package com.bridenia.goedustar.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;

public class Helpers {
    /**
     * Finds the context's controlling activity.
     * @param context A context to search.
     * @return The activity controlling the provided context.
     */
    public static Activity getActivityFromContext(Context context) {
        // Recursion ends here once a wrapper's base context is null.
        if (context == null) return null;

        // Every Activity is a ContextWrapper, so this first test also covers the Activity check
        // below.
        Boolean isContextWrapper = context instanceof ContextWrapper;
        if (isContextWrapper && context instanceof Activity) {
            return (Activity) context;
        }
        else if (isContextWrapper) {
            // Wrappers that are not Activities, such as themed contexts, are unwrapped one layer
            // at a time until an Activity or a non-wrapper context is reached.
            return getActivityFromContext(((ContextWrapper)context).getBaseContext());
        }

        // A context that is not a ContextWrapper, such as an application's base context, has no
        // Activity behind it.
        return null;
    }

    /**
     * Prompts the user with an error message dialog.
     * @param context The context to use to generate the dialog.
     * @param title The title to use for the dialog prompt.
     * @param error The error to display in the dialog.
     */
    public static void StandardErrorMessage(final Context context, final String title, final String error) {
        // When the context leads to no Activity, no dialog is shown and nothing is reported.
        Activity currentActivity = Helpers.getActivityFromContext(context);
        if (currentActivity != null) {
            // Posting to the UI thread lets callers on background threads, such as network
            // callbacks, show the dialog.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                    // Making the dialog not cancelable means only the OK button can close it.
                    builder.setMessage(error).setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // getIdentifier returns 0 when the platform has no titleDivider id, and the
                    // lookup then finds no view.
                    int dividerID = context.getResources().getIdentifier("titleDivider", "id", "android");
                    // The lookup runs after show(), once the dialog's views have been built.
                    View divider = alert.findViewById(dividerID);
                    if (divider != null)
                        divider.setBackgroundColor(0xFFFF7A4F);
                }
            });
        }
    }

    /**
     * Prompts the user with an error message dialog.
     * @param context The context to use to generate the dialog.
     * @param title The title to use for the dialog prompt.
     * @param error The error to display in the dialog.
     * @param dListener The listener to alert when the dialog is dismissed.
     */
    public static void StandardErrorMessage(final Context context, final String title, final String error, final DialogInterface.OnDismissListener dListener) {
        // Same as the three-argument version, except that dListener is called when the dialog
        // closes.
        Activity currentActivity = Helpers.getActivityFromContext(context);
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                    builder.setMessage(error).setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    // The dismiss listener is set before show(), so it also fires when the OK
                    // button dismisses the dialog.
                    alert.setOnDismissListener(dListener);
                    alert.show();
                    int dividerID = context.getResources().getIdentifier("titleDivider", "id", "android");
                    View divider = alert.findViewById(dividerID);
                    if (divider != null)
                        divider.setBackgroundColor(0xFFFF7A4F);
                }
            });
        }
    }

    /**
     * Prompts the user with an error message dialog.
     * @param act The activity to use to generate the dialog.
     * @param title The title to use for the dialog prompt.
     * @param error The error to display in the dialog.
     */
    public static void FragmentedErrorMessage(final Activity act, final String title, final String error) {
        // Takes the Activity directly instead of resolving it from a context, so it can be called
        // from a fragment that already holds its Activity.
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                    builder.setMessage(error).setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // The resources come from the Activity because there is no separate context
                    // here.
                    int dividerID = act.getResources().getIdentifier("titleDivider", "id", "android");
                    View divider = alert.findViewById(dividerID);
                    if (divider != null)
                        divider.setBackgroundColor(0xFFFF7A4F);
                }
            });
        }
    }

    /**
     * The context must resolve to an Activity, because currentActivity is used without a null
     * check. onYesListener gets true for the yes button and false for the no button.
     */
    public static void StandardYesNoPrompt(final Context context, final String title, final String text, final String yesString, final String noString, final OkayCancelListener onYesListener) {
        final Activity currentActivity = Helpers.getActivityFromContext(context);
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                builder.setMessage(text).setCancelable(false)
                        .setPositiveButton(yesString, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The yes handler does not call dismiss itself; it relies on
                                // AlertDialog closing the dialog when one of its buttons is
                                // clicked.
                                onYesListener.OkayCancelSelected(true);
                            }
                        });
                builder.setNegativeButton(noString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onYesListener.OkayCancelSelected(false);
                    }
                });
                AlertDialog alert = builder.create();

                alert.show();
                int dividerID = context.getResources().getIdentifier("titleDivider", "id", "android");
                View divider = alert.findViewById(dividerID);
                if (divider != null)
                    divider.setBackgroundColor(0xFFFF7A4F);
            }
        });
    }

    /**
     * Places the confirming action on the negative button and the declining action on the positive
     * button, which swaps where they appear from StandardYesNoPrompt. The caller's listener runs
     * only when yes is chosen.
     */
    public static void DestructiveYesNoPrompt(final Context context, final String title, final String text, final String yesString, final String noString, final DialogInterface.OnClickListener onYesListener) {
        final Activity currentActivity = Helpers.getActivityFromContext(context);
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                builder.setMessage(text).setCancelable(false)
                        .setNegativeButton(yesString, onYesListener);
                builder.setPositiveButton(noString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();

                alert.show();
                int dividerID = context.getResources().getIdentifier("titleDivider", "id", "android");
                View divider = alert.findViewById(dividerID);
                if (divider != null)
                    divider.setBackgroundColor(0xFFFF7A4F);
            }
        });
    }

    /**
     * Uses the same swapped button layout as the other DestructiveYesNoPrompt, but reports the
     * choice as a boolean: true for yesString, false for noString.
     */
    public static void DestructiveYesNoPrompt(final Context context, final String title, final String text, final String yesString, final String noString, final OkayCancelListener onYesListener) {
        final Activity currentActivity = Helpers.getActivityFromContext(context);
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(Html.fromHtml("<font color='#FF7A4F'>" + title + "</font>"));
                builder.setMessage(text).setCancelable(false)
                        .setNegativeButton(yesString, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onYesListener.OkayCancelSelected(true);
                            }
                        });
                builder.setPositiveButton(noString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onYesListener.OkayCancelSelected(false);
                    }
                });
                AlertDialog alert = builder.create();

                alert.show();
                int dividerID = context.getResources().getIdentifier("titleDivider", "id", "android");
                View divider = alert.findViewById(dividerID);
                if (divider != null)
                    divider.setBackgroundColor(0xFFFF7A4F);
            }
        });
    }



    /**
     * Receives the result of a yes/no prompt: true when yes was chosen, false when no was chosen.
     */
    public interface OkayCancelListener {
        public void OkayCancelSelected(boolean okay);
    }
}
