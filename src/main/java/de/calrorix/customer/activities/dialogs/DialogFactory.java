/*
 * Builds AlertDialogs for the app's screens. The simple error dialogs go through two private
 * buildDialog overloads. The feedback, confirmation, update-required, wizard-error and
 * photo-source dialogs are built directly. Every public method is static and returns a created
 * dialog without showing it, so the caller must call show(). Results reach the caller in one of
 * two ways: through the listener it passes in (DialogResultListener or OnClickListener), or by the
 * dialog itself starting activities or finishing the Activity or Fragment it was given.
 */
package de.calrorix.customer.activities.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.DialogResultListener;
import de.calrorix.customer.backend.models.Feedback;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.customer.views.FeedbackButtonView;

public class DialogFactory {

    /**
     * Shared builder for the plain error dialogs. Its only button is registered as the negative
     * button labelled OK and just dismisses, so nothing is reported back to the caller.
     */
    private static AlertDialog buildDialog(Context ctx, int titleRes, int messageRes) {

        AlertDialog.Builder diagBuilder = new AlertDialog.Builder(ctx);

        diagBuilder.setTitle(titleRes);
        diagBuilder.setMessage(messageRes);
        diagBuilder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return diagBuilder.create();
    }

    /**
     * Same as the resource-id overload, except that the message is text already resolved at run
     * time instead of a string resource id.
     */
    private static AlertDialog buildDialog(Context ctx, int titleRes, String message) {

        AlertDialog.Builder diagBuilder = new AlertDialog.Builder(ctx);

        diagBuilder.setTitle(titleRes);
        diagBuilder.setMessage(message);
        diagBuilder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return diagBuilder.create();
    }

    /**
     * Short form with no preselected rating: button 0 matches neither AlertDialog.BUTTON_POSITIVE
     * nor BUTTON_NEGATIVE, so both rating buttons start unselected.
     */
    public static AlertDialog buildFeedbackDialog(Context ctx, final Feedback feedback, final DialogResultListener<Feedback> dialogResultListener) {
        return buildFeedbackDialog(ctx, feedback, dialogResultListener, 0, false);
    }

    /**
     * Builds the rating dialog: a custom title holding the rating buttons, plus a comment box.
     * button picks the preselected rating, where BUTTON_POSITIVE or BUTTON_NEGATIVE selects that
     * side and anything else selects nothing. The feedback object passed in is changed in place
     * and handed back through dialogResultListener.
     */
    public static AlertDialog buildFeedbackDialog(Context ctx, final Feedback feedback, final DialogResultListener<Feedback> dialogResultListener, int button, boolean preselected) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);

        // set up an inflation helper
        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // setup the custom title
        final View customTitleView = inflater.inflate(R.layout.view_feedback_dialog_title, null);
        dialogBuilder.setCustomTitle(customTitleView);

        final TextView titleTV = (TextView) customTitleView.findViewById(R.id.tv_title);
        titleTV.setText(ctx.getString(R.string.dialog_feeback_title));

        // init feedback buttons
        final FeedbackButtonView feedbackButtons = (FeedbackButtonView) customTitleView.findViewById(R.id.v_feedbackbuttons);
        if (AlertDialog.BUTTON_POSITIVE == button) {
            feedbackButtons.selectPositiveButton();
        } else if (AlertDialog.BUTTON_NEGATIVE == button) {
            feedbackButtons.selectNegativeButton();
        }

        // Init padding and layout parameters only once
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // init linearlayout
        final LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setPadding(20, 20, 20, 20);
        linearLayout.setLayoutParams(params);

        // init edittext
        final EditText editText = new EditText(ctx);
        // The same MATCH_PARENT by WRAP_CONTENT params object is used for both the container and
        // the text box, so the box spans the dialog's width.
        editText.setLayoutParams(params);

        // The hint is set only when the feedback has a merchant. The placeholder string gets the
        // merchant name as its single format argument.
        Merchant merchant = feedback.getMerchant_profile();
        if (merchant != null) {
            editText.setHint(String.format(ctx.getString(R.string.dialog_feedback_text_placeholder), merchant.getName()));
        }
        editText.setSingleLine(false);
        // Four visible lines with top gravity make a text-area look. The MULTI_LINE input flag
        // lets the keyboard enter line breaks.
        editText.setLines(4);
        editText.setGravity(Gravity.TOP);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        linearLayout.addView(editText);

        dialogBuilder.setView(linearLayout);
        // Both buttons get null listeners here and are wired in onShow instead. AlertDialog's
        // default button handling dismisses on every press, but the positive button must keep the
        // dialog open while no rating is chosen.
        dialogBuilder.setPositiveButton(R.string.evaluate, null);
        dialogBuilder.setNegativeButton(R.string.hide, null);

        final AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons are fetched inside the show listener because AlertDialog builds its
                // button views when it is first shown.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If no rating is chosen, pressing Evaluate only animates the rating icons
                        // as a prompt and leaves the dialog open.
                        if (!feedbackButtons.hasSelection()) {
                            feedbackButtons.animateButtonIcons();
                        } else {
                            feedback.setPositive(feedbackButtons.isFeedbackPositive());
                            String s = editText.getText().toString();
                            // An empty comment is stored as null rather than "", so a blank box
                            // results in setComment(null).
                            if (s.isEmpty()) {
                                s = null;
                            }
                            feedback.setComment(s);
                            // The listener runs before the dialog is dismissed and receives the
                            // same Feedback instance that was passed in, now carrying the rating
                            // and comment.
                            dialogResultListener.dialogResult(AlertDialog.BUTTON_POSITIVE, feedback);
                            alertDialog.dismiss();
                        }
                    }
                });

                b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hide reports BUTTON_NEGATIVE with the feedback untouched. Closing the
                        // dialog with back or an outside touch calls neither button listener, so
                        // the caller then gets no result at all.
                        dialogResultListener.dialogResult(AlertDialog.BUTTON_NEGATIVE, feedback);
                        alertDialog.dismiss();
                    }
                });
            }
        });

        return alertDialog;
    }

    /**
     * Message-only dialog with no title and one OK button that just dismisses.
     */
    public static AlertDialog buildWizardErrorDialog(Context ctx) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(R.string.wizard_error_generic);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Yes runs the caller's listener as given, so that listener must dismiss the dialog itself. No
     * cancels the dialog, which also dismisses it.
     */
    public static AlertDialog buildCancelAppointmentDialog(Context ctx, DialogInterface.OnClickListener doCancelListener) {
        AlertDialog.Builder diagBuilder = new AlertDialog.Builder(ctx);
        diagBuilder.setMessage(R.string.cancel_appointment_are_you_sure);
        diagBuilder.setPositiveButton(R.string.yes, doCancelListener);
        diagBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        });
        return diagBuilder.create();
    }

    /**
     * Non-cancelable dialog whose single button finishes the given Activity. That is why it needs
     * an Activity rather than a plain Context.
     */
    public static AlertDialog buildAppDeprecatedDialog(final Activity ctx) {
        AlertDialog.Builder diagBuilder = new AlertDialog.Builder(ctx);
        diagBuilder.setTitle(R.string.dialog_title_update_required);
        diagBuilder.setMessage(R.string.dialog_message_update_required);
        diagBuilder.setCancelable(false);
        // The is_production string resource is compared with "true" ignoring case, so "TRUE"
        // counts as well. Any other value gives an OK button that only finishes the Activity.
        boolean isProduction = ctx.getString(R.string.is_production).equalsIgnoreCase("true");
        if (isProduction) {
            diagBuilder.setPositiveButton(R.string.Upgrade, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String appPackageName = ctx.getPackageName();
                    // First tries the store app's own URI for this package name. If no activity
                    // handles it (ActivityNotFoundException), it falls back to the store's web
                    // page for the same package.
                    try {
                        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    // finish() runs right after the store intent is started, so the outdated
                    // screen closes behind it.
                    ctx.finish();
                }
            });
        } else {
            diagBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ctx.finish();
                }
            });
        }
        return diagBuilder.create();
    }

    public static AlertDialog buildFileTooLargeErrorDialog(Context ctx) {
        return buildDialog(ctx, R.string.dialog_file_too_large_error_title, R.string.dialog_file_too_large_error_message);
    }

    public static AlertDialog buildWrongFileTypeErrorDialog(Context ctx) {
        return buildDialog(ctx, R.string.dialog_wrong_file_type_error_title, R.string.dialog_wong_file_type_error_message);
    }

    public static AlertDialog buildUploadFailureDialog(Context ctx) {
        return buildDialog(ctx, R.string.dialog_upload_failure_error_title, R.string.dialog_upload_failure_error_message);
    }

    public static AlertDialog buildUnknownErrorDialog(Context ctx) {
        return buildDialog(ctx, R.string.dialog_unknown_error_title, R.string.dialog_unknown_error_message);
    }

    public static AlertDialog buildHTTP404Dialog(Activity ctx) {
        return buildDialog(ctx, R.string.dialog_http404_title, R.string.dialog_http404_message);
    }

    public static AlertDialog buildHTTP503Dialog(Activity ctx) {
        return buildDialog(ctx, R.string.dialog_http503_title, R.string.dialog_http503_message);
    }

    public static AlertDialog buildNoConnectionErrorDialog(Context ctx) {
        return buildDialog(ctx, R.string.dialog_no_connection_title, R.string.dialog_no_connection_message);
    }

    public static AlertDialog buildLoginErrorDialog(Context ctx) {
        return buildDialog(ctx, R.string.dialog_login_error_title, R.string.dialog_login_error_message);
    }

    /**
     * Item positions map to the switch below: 0 takes a photo into photoUri and 1 picks from the
     * gallery. Results arrive in the fragment's onActivityResult with requestPhoto or
     * requestGallery as the request code. The fragment must be attached, because its Activity is
     * used as the context.
     */
    public static AlertDialog buildGalleryOrPhotoDialog(final Fragment containerFragment, final Uri photoUri, final int requestPhoto, final int requestGallery) {
        final Context ctx = containerFragment.getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        final String[] choices = {ctx.getString(R.string.take_photo), ctx.getString(R.string.pick_gallery)};

        builder.setTitle(ctx.getString(R.string.pick_photo));
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent i = IntentFactory.takePhotoIntent(ctx, photoUri);
                        // takePhotoIntent can return null, as this check allows. Choosing the
                        // photo item then only closes the list.
                        if (i != null) {
                            containerFragment.startActivityForResult(i, requestPhoto);
                        }
                        break;
                    case 1:
                        containerFragment.startActivityForResult(IntentFactory.photoFromGalleryIntent(ctx), requestGallery);
                        break;
                    default:
                        break;
                }
            }
        });

        return builder.create();
    }
}
