package de.calrorix.customer.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.AppointmentDetailActivity;
import de.calrorix.customer.activities.LoginActivity;
import de.calrorix.customer.activities.MerchantDetailActivity;
import de.calrorix.customer.activities.MessagingActivity;
import de.calrorix.customer.activities.SearchActivity;
import de.calrorix.customer.activities.SelectLocationActivity;
import de.calrorix.customer.activities.WizardActivity;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Search;
import de.calrorix.customer.backend.models.Service;
import de.calrorix.customer.interfaces.ActionBarColors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Builds the Intents used in this app.
 */
public class IntentFactory {

    /**
     * Launching an implicit Intent to be handled by Google Maps, with directions from the current location
     * to the {@param position}.
     *
     * @param context
     * @param position the coordinates of the place we want to navigate to
     * @return the Intent
     */
    public static Intent routeIntent(Context context, LatLng position) {
        // Concatenation uses Double.toString, so the decimal separator is always '.' whatever the
        // device locale. Only a destination is given, so the handling app picks the starting
        // point.
        String uri = "http://maps.google.com/maps?daddr=" + position.latitude + "," + position.longitude;
        // Implicit intent: any app that handles this http URL may be offered, not only a maps app.
        return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Launches the activity to let the user choose manually a new location.
     *
     * @param ctx
     * @param colors    used for preparing the Actionbar while the new activity loads
     * @param locString the current location of the user to be written in the locSearch input.
     * @return the Intent
     */
    public static Intent selectLocationIntent(@Nonnull Context ctx, @Nullable ActionBarColors colors, String locString) {
        Intent selectLocationIntent = new Intent(ctx, SelectLocationActivity.class);
        // With null colors no colour extras are added at all, so SelectLocationActivity must cope
        // with both being absent.
        if (colors != null) {
            selectLocationIntent.putExtra("extraActionBarInitialColor", colors.getCurrentBackColor());
            selectLocationIntent.putExtra("extraActionBarInitialStrokeColor", colors.getCurrentStrokeColor());
        }
        // locString is not checked and may be stored as null.
        selectLocationIntent.putExtra("currentLocation", locString);
        return selectLocationIntent;
    }

    public static Intent searchFormIntent(Context ctx, Search currentSearch) {
        Intent intent = new Intent(ctx, SearchActivity.class);
        // This putExtra overload only compiles if Search is Serializable or Parcelable.
        intent.putExtra("currentSearch", currentSearch);
        return intent;
    }

    /**
     * Launches the message activity for a given Merchant
     *
     * @param ctx
     * @param merchant Merchant object used to display the name in the actionBar
     * @return the Intent
     */
    public static Intent messagingIntent(@Nonnull Context ctx, Merchant merchant) {
        Intent intent = new Intent(ctx, MessagingActivity.class);
        // Key "extra_merchant" differs from the "extra_merchant_id" of the other overload; the
        // receiver tells the two cases apart by which key is present.
        intent.putExtra("extra_merchant", merchant);
        // Messaging always opens in the messaging section colours; there is no colors parameter to
        // carry over.
        intent.putExtra("extraActionBarInitialColor", ctx.getResources().getColor(R.color.section_messaging));
        intent.putExtra("extraActionBarInitialStrokeColor", ctx.getResources().getColor(R.color.section_messaging_accent));
        return intent;
    }

    /**
     * Launches the message activity for a given MerchantID.
     *
     * @param ctx
     * @param merchantID
     * @return the Intend
     */
    public static Intent messagingIntent(@Nonnull Context ctx, String merchantID) {
        Intent intent = new Intent(ctx, MessagingActivity.class);
        intent.putExtra("extra_merchant_id", merchantID);
        intent.putExtra("extraActionBarInitialColor", ctx.getResources().getColor(R.color.section_messaging));
        intent.putExtra("extraActionBarInitialStrokeColor", ctx.getResources().getColor(R.color.section_messaging_accent));
        return intent;
    }

    /**
     * Launches the merchant detail activity for the given MerchantID.
     *
     * @param ctx
     * @param merchantID
     * @param colors     use for Actionbar
     * @return the Intent
     */
    public static Intent merchantDetailIntent(@Nonnull Context ctx, String merchantID, @Nullable ActionBarColors colors) {
        Intent merchantDetailIntent = new Intent(ctx, MerchantDetailActivity.class);
        merchantDetailIntent.putExtra("extraMerchantID", merchantID);
        // Colour extras are always set here, falling back to the search section colours when
        // colors is null.
        if (colors != null) {
            merchantDetailIntent.putExtra("extraActionBarInitialColor", colors.getCurrentBackColor());
            merchantDetailIntent.putExtra("extraActionBarInitialStrokeColor", colors.getCurrentStrokeColor());
        } else {
            merchantDetailIntent.putExtra("extraActionBarInitialColor", ctx.getResources().getColor(R.color.section_search));
            merchantDetailIntent.putExtra("extraActionBarInitialStrokeColor", ctx.getResources().getColor(R.color.section_search_accent));
        }
        return merchantDetailIntent;
    }

    /**
     * Launches the merchant detail activity for the given PlaceID.
     *
     * @param ctx
     * @param placeID
     * @param colors     use for Actionbar
     * @return the Intent
     */
    public static Intent googleMerchantDetailIntent(@Nonnull Context ctx, String placeID, @Nullable ActionBarColors colors) {
        Intent merchantDetailIntent = new Intent(ctx, MerchantDetailActivity.class);
        // Same activity as merchantDetailIntent, but keyed "extraGoogleMerchantID"; that key, not
        // "extraMerchantID", tells MerchantDetailActivity the ID is a place ID.
        merchantDetailIntent.putExtra("extraGoogleMerchantID", placeID);
        if (colors != null) {
            merchantDetailIntent.putExtra("extraActionBarInitialColor", colors.getCurrentBackColor());
            merchantDetailIntent.putExtra("extraActionBarInitialStrokeColor", colors.getCurrentStrokeColor());
        } else {
            merchantDetailIntent.putExtra("extraActionBarInitialColor", ctx.getResources().getColor(R.color.section_search));
            merchantDetailIntent.putExtra("extraActionBarInitialStrokeColor", ctx.getResources().getColor(R.color.section_search_accent));
        }
        return merchantDetailIntent;
    }

    /**
     * Launches the login activity.
     *
     * @param ctx
     * @return the Intent
     */
    public static Intent loginIntent(@Nonnull Context ctx) {
        return new Intent(ctx, LoginActivity.class);
    }

    /**
     * Launches the new booking activity.
     * @param ctx
     * @param merchant merchant provided to the booking activity
     * @return the Intent
     */
    public static Intent bookingIntent(@Nonnull Context ctx, @Nonnull Merchant merchant) {
        Intent bookingIntent = new Intent(ctx, WizardActivity.class);
        // Keys here use the "extra:" colon style, unlike the other intents; they must match the
        // strings WizardActivity reads.
        bookingIntent.putExtra("extra:merchant", merchant);
        return bookingIntent;
    }

    /**
     * Launches the new booking activity.
     * @param ctx
     * @param merchant merchant provided to the booking activity
     * @param service service whose appointment wizard URL is passed on
     * @return the Intent
     */
    public static Intent bookingIntent(Context ctx, Merchant merchant, Service service) {
        Intent bookingIntent = new Intent(ctx, WizardActivity.class);
        bookingIntent.putExtra("extra:merchant", merchant);
        // service must be non-null; it is dereferenced here. Only this overload passes a wizard
        // URL.
        bookingIntent.putExtra("extra:wizard:url", service.getAppointment_wizard_url());
        return bookingIntent;
    }

    /**
     * Launches the appointment detail activity for an appointment ID.
     *
     * @param ctx
     * @param appointmentID
     * @return the Intent
     */
    public static Intent appointmentDetailIntent(@Nonnull Context ctx, @Nonnull String appointmentID, @Nullable ActionBarColors colors) {
        Intent appDetailIntent = new Intent(ctx, AppointmentDetailActivity.class);
        if (colors != null) {
            appDetailIntent.putExtra("extraActionBarInitialColor", colors.getCurrentBackColor());
            appDetailIntent.putExtra("extraActionBarInitialStrokeColor", colors.getCurrentStrokeColor());
        } else {
            // Null colors falls back to the appointments section colours, so both colour extras
            // are always present.
            appDetailIntent.putExtra("extraActionBarInitialColor", ctx.getResources().getColor(R.color.section_appointments));
            appDetailIntent.putExtra("extraActionBarInitialStrokeColor", ctx.getResources().getColor(R.color.section_appointments_accent));
        }
        // An ID is sent under "extraAppointmentID", while the other overload sends the whole
        // object under "extraAppointment".
        appDetailIntent.putExtra("extraAppointmentID", appointmentID);
        return appDetailIntent;
    }


    /**
     * Launches the appointment detail activity for an entire Appointment.
     *
     * @param ctx
     * @param appointment
     * @return the Intent
     */
    public static Intent appointmentDetailIntent(@Nonnull Context ctx, @Nonnull Appointment appointment, @Nullable ActionBarColors colors) {
        Intent appDetailIntent = new Intent(ctx, AppointmentDetailActivity.class);
        if (colors != null) {
            appDetailIntent.putExtra("extraActionBarInitialColor", colors.getCurrentBackColor());
            appDetailIntent.putExtra("extraActionBarInitialStrokeColor", colors.getCurrentStrokeColor());
        } else {
            appDetailIntent.putExtra("extraActionBarInitialColor", ctx.getResources().getColor(R.color.section_appointments));
            appDetailIntent.putExtra("extraActionBarInitialStrokeColor", ctx.getResources().getColor(R.color.section_appointments_accent));
        }
        appDetailIntent.putExtra("extraAppointment", appointment);
        return appDetailIntent;
    }

    public static Intent openWebsite(String urlString) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Uri.parse does not validate; if no app can handle the resulting URI, startActivity
        // throws ActivityNotFoundException.
        i.setData(Uri.parse(urlString));
        return i;
    }

    /**
     * Launches an intent to save a new appointment to the callers calendar.
     *
     * @param title       the event title
     * @param description the event description
     * @param location    the event location
     * @return Intent you can launch with context.startActivity()
     */
    public static Intent insertEventToCalendar(@Nonnull Context ctx, @Nonnull DateTime begin, @Nonnull DateTime end, @Nonnull String title, @Nonnull String description, @Nonnull String location) {
        // getMillis() is epoch milliseconds, so the DateTime time zone does not shift the instant.
        // The calendar app shows its own insert screen for the user to confirm, and the event is
        // marked busy.
        return new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getMillis())
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
    }


    /**
     * Launches an intent to call the merchants phone number(business).
     *
     * @param ctx
     * @param merchant
     * @return the Intent
     */
    public static Intent callIntent(@Nonnull Context ctx, @Nonnull Merchant merchant) {
        // ACTION_DIAL only opens the dialer with the number filled in and never places the call.
        return new Intent(Intent.ACTION_DIAL)
                .setData(Uri.parse("tel:" + merchant.getPhone_number()));
    }

    /**
     * Launches a share intent for the given {@param content}.
     *
     * @param ctx
     * @param content the text to share
     * @return the Intent
     */
    public static Intent shareIntent(@Nonnull Context ctx, @Nonnull String content) {
        // Plain text goes in EXTRA_TEXT; the receiving app chooses how to use it.
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, content);
    }

    public static Intent takePhotoIntent(Context ctx, Uri photoUri) {
        // EXTRA_OUTPUT makes the camera write the image to photoUri rather than returning it in
        // the result.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // With no activity to handle the capture, a toast is shown and null is returned, so
        // callers must check for null before starting it.
        if (takePictureIntent.resolveActivity(ctx.getPackageManager()) == null) {
            Toast toastError = Toast.makeText(ctx, ctx.getString(R.string.take_photo), Toast.LENGTH_LONG);
            toastError.show();
            takePictureIntent = null;
        }
        return takePictureIntent;
    }

    public static Intent photoFromGalleryIntent(Context ctx) {
        // The picked image comes back as a content Uri in the result intent, not as a file path.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
    }

}
