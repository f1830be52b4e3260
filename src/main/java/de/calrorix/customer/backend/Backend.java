/*
 * Holds app-wide backend settings in static fields and builds every backend and Google Places URL
 * and header set from them. loadEnvironment fills those fields from package info, string resources
 * and a debugging preference. It must run before any builder is called, because until then
 * baseURL, clientSecret and googlePlacesKey are null and would be concatenated as "null". The
 * class also keeps small local state: Serializable objects, favorites among them, as files in the
 * app files directory; the auth token in the "prefs" preferences; and a booked-appointment flag in
 * "messages". changeBackendUrl and setBackendURL replace the base URL and then restart the
 * process.
 */
package de.calrorix.customer.backend;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;

import com.octo.android.robospice.SpiceManager;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;

/**
 * This class is the main access point to all backend related components and the first point that has to be called when
 * the app is started.
 */
public class Backend {
    // strings
    public static final String AUTH_TOKEN_KEY = "authToken";
    /**
     * File name, in the app files directory, under which addToFavorites and removeFromFavorites
     * keep the sorted favorites list through storeOnDisk and readFromDisk.
     */
    public static final String FAVORITES_LIST = "favorites";
    public static final String ERROR_MESSAGES = "errorMessages";
    public static final String MERCHANT_FILE = "merchant";
    private final static String INSTALLATION_FILE = "installation";

    // google places
    private final static String googlePlacesBaseURL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
    private final static String googlePlacesDetailBaseURL = "https://maps.googleapis.com/maps/api/place/details/json";
    /**
     * Starts with "//" and has no scheme, so buildGooglePlacesPhotoUrl returns a scheme-relative
     * address; prefixing "https:", as convertImageURL does, turns it into a full URL.
     */
    private final static String googlePlacesPhotoBaseURL = "//maps.googleapis.com/maps/api/place/photo";

    // set by tests through setIsTesting
    private static boolean isTesting = false;

    // settings
    private static boolean applicationWasReinstalled = false;

    // environment variables, instantiated with default values
    public static String bundleIdentifier = "de.calrorix.customer.default";
    /**
     * Defaults are replaced in loadEnvironment; clientVersion keeps "1.0.0" only if the package
     * lookup fails.
     */
    public static String clientVersion = "1.0.0";

    /**
     * These stay null until loadEnvironment has run.
     */
    public static String baseURL = null;
    public static String acceptHeader = null;
    public static String clientID = null;
    public static String clientSecret = null;
    public static String acceptEncodingHeader = null;
    public static String googlePlacesKey = null;

    /**
     * Loads all the environment variables from the strings.xml file.
     *
     * @param ctx
     */
    public static void loadEnvironment(Context ctx) {
        // A NameNotFoundException is swallowed, so clientVersion simply keeps its previous value.
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            clientVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        bundleIdentifier = ctx.getPackageName();
        // For example "de.calrorix.customer" becomes "de.calrorix.customer.android".
        clientID = bundleIdentifier + ".android";

        // The "backend_url" entry in the "debugging" preferences, written by setBackendURL,
        // overrides the resource default; all other values always come from resources.
        SharedPreferences prefs = ctx.getSharedPreferences("debugging", Context.MODE_PRIVATE);
        baseURL = prefs.getString("backend_url", ctx.getString(R.string.env_base_url));
        acceptHeader = ctx.getString(R.string.env_accept_header);
        acceptEncodingHeader = ctx.getString(R.string.env_accept_encoding);
        clientSecret = ctx.getString(R.string.env_client_secret);
        googlePlacesKey = ctx.getString(R.string.google_places_api);
    }


    /**
     * Separate from the "debugging" and "messages" preference files; it holds only the auth token
     * under AUTH_TOKEN_KEY.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * Shows a dialog prefilled with the current baseURL and passes the edited text, as typed, to
     * setBackendURL, which ends the process.
     */
    public static void changeBackendUrl(final Context ctx) {
        final EditText editText = new EditText(ctx);
        editText.setText(baseURL);

        // Because the dialog is not cancelable, the back button cannot dismiss it, so OK is the
        // only way out and always leads to a restart.
        new AlertDialog
                .Builder(ctx)
                .setView(editText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setBackendURL(ctx, editText.getText().toString());
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * commit() writes synchronously; this matters because System.exit follows, and an asynchronous
     * apply() could lose the new URL.
     */
    public static void setBackendURL(Context ctx, String url) {
        SharedPreferences prefs = ctx.getSharedPreferences("debugging", Context.MODE_PRIVATE);
        prefs.edit().putString("backend_url", url).commit();

        // Schedules MainActivity to launch again 100 ms from now, so that after the exit a fresh
        // process starts with default static values and picks up the new URL once loadEnvironment
        // runs.
        Intent mStartActivity = new Intent(ctx, MainActivity.class);
        // With FLAG_CANCEL_CURRENT, any earlier pending intent under this same request code is
        // replaced.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // Ends the process at once, so no code after this line or in the caller runs.
        System.exit(0);
    }

    /**
     * Returns a new {@link SpiceManager} that is configured with JsonSpiceService.class.
     */
    public static SpiceManager getSpiceManager() {
        // Each call returns a new manager bound to JsonSpiceService, with logging lowered to
        // errors by ReleaseSpiceManager.
        return new ReleaseSpiceManager(JsonSpiceService.class);
    }


    /**
     * Reads the stored list, adds the merchant only if no equal element is already present, sorts
     * by name and writes the whole list back. The result is true only when a write succeeded, so a
     * null merchant, a duplicate or a failed write all give false.
     */
    public static boolean addToFavorites(Context context, Merchant merchant) {
        boolean worked = false;
        if (merchant != null) {
            // we have a merchant here.
            // first, read out the file
            LinkedList<Merchant> favorites = (LinkedList<Merchant>) readFromDisk(context, FAVORITES_LIST);
            if (favorites == null) {
                favorites = new LinkedList<Merchant>();
            }

            if (!favorites.contains(merchant)) {
                // the merchant is not in the favorite list, add it
                favorites.add(merchant);

                // Sorts ignoring case, e.g. existing "anna", "Zeta" plus new "Bob" gives "anna",
                // "Bob", "Zeta".
                Collections.sort(favorites, new Comparator<Merchant>() {
                    @Override
                    public int compare(Merchant merchant, Merchant t1) {
                        return String.CASE_INSENSITIVE_ORDER.compare(merchant.getName(), t1.getName());
                    }
                });
                worked = storeOnDisk(context, FAVORITES_LIST, favorites);
            }
        }

        return worked;
    }

    /**
     * Without a stored list there is nothing to remove, so the result is true. Otherwise the first
     * equal element, if any, is removed and the list is rewritten; the result then only reflects
     * the write, so it is true even when the merchant was absent.
     */
    public static boolean removeFromFavorites(Context context, Merchant merchant) {
        boolean worked = false;
        LinkedList<Merchant> favorites = (LinkedList<Merchant>) readFromDisk(context, FAVORITES_LIST);
        if (favorites == null) {
            worked = true;
        } else {
            favorites.remove(merchant);
            worked = storeOnDisk(context, FAVORITES_LIST, favorites);
        }
        return worked;
    }


    /**
     * Serializes the object into a file named by key in the app files directory, deleting any old
     * file first. The result is true only when writing and closing finish without IOException; an
     * error is swallowed and gives false.
     */
    public static boolean storeOnDisk(Context context, String key, Serializable obj) {
        boolean worked = false;
        try {
            File dataFile = new File(context.getFilesDir(), key);
            if (dataFile.exists()) {
                dataFile.delete();
            }

            FileOutputStream outStream = new FileOutputStream(dataFile);
            try {
                // Closing the object stream also closes outStream; the finally block closes
                // outStream even when writeObject throws.
                ObjectOutputStream oos = new ObjectOutputStream(outStream);
                oos.writeObject(obj);
                oos.flush();
                oos.close();
            } finally {
                outStream.close();
            }
            worked = true;
        } catch (IOException e) {
        }
        return worked;
    }

    /**
     * Returns the deserialized object, or null when the file is missing or reading or class
     * resolution fails, so callers cannot tell these cases from a stored null and must cast the
     * result themselves.
     */
    public static Object readFromDisk(Context context, String key) {
        File file = new File(context.getFilesDir(), key);
        if (!file.exists()) {
            return null;
        } else {
            try (FileInputStream fis = new FileInputStream(file)) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                Object obj = ois.readObject();
                ois.close();
                return obj;
            } catch (IOException | ClassNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Returns the default headers that are required for every backend call.
     */
    public static HttpHeaders buildHTTPHeaders() {
        // Every value comes from a static field set by loadEnvironment, so the same headers are
        // built for the whole session.
        HttpHeaders headers = new HttpHeaders();

        headers.set("Accept", acceptHeader);
        headers.set("client_id", clientID);
        headers.set("client_secret", clientSecret);
        headers.set("client_bundle_identifier", bundleIdentifier);
        headers.set("client_version", clientVersion);

        // Concatenation uses Locale.toString, which gives the underscore form such as "de_DE", not
        // "de-DE".
        String defaultLocaleString = "" + Locale.getDefault();
        headers.set("Accept-Language", defaultLocaleString);

        return headers;
    }

    public static HttpHeaders buildHttpHeadersWithToken(Context context) {
        HttpHeaders headers = buildHTTPHeaders();

        // The token comes from the "prefs" preferences; if none was saved, the header becomes
        // "Token token=null".
        String authHeaderValue = "Token token=" + getAuthenticationToken(context);
        headers.set("Authorization", authHeaderValue);
        return headers;
    }

    public static String convertImageURL(String imageURL) {
        String address;
        if (isTesting) {
            address = null;
        } else {
            address = "https:" + imageURL;
        }

        return address;
    }

    /**
     * Picks the location in order of increasing priority: the default "muenchen", then "lat,lng"
     * when a location is set, then the address text when one is set. For example, lat 48.1, lng
     * 11.5 and no address give location=48.1%2C11.5, because Uri.encode escapes the comma. The
     * term is added only when it is not null, empty or whitespace. page and quantity are appended
     * as given.
     */
    public static String buildSearchURL(Search search, int page, int quantity) {
        String address = "muenchen";

        if (search.getLocation() != null) {
            address = search.getLocation().getLat() + "," + search.getLocation().getLng();
        }
        if (search.getAddress() != null) {
            address = search.getAddress();
        }

        StringBuilder searchURLBuilder = new StringBuilder();
        searchURLBuilder.append(Backend.baseURL + "/merchant_profiles/search");
        searchURLBuilder.append("?location=");
        searchURLBuilder.append(Uri.encode(address));
        if (!StringUtils.isBlank(search.getTerm())) {
            searchURLBuilder.append("&term=");
            searchURLBuilder.append(Uri.encode(search.getTerm()));
        }
        searchURLBuilder.append("&page=");
        searchURLBuilder.append(page);
        searchURLBuilder.append("&per_page=");
        searchURLBuilder.append(quantity);

        return searchURLBuilder.toString();
    }

    /**
     * The UUID is appended after "?oid=", so specifiedURL must not already carry a query string.
     */
    public static String buildImageUploadURL(String specifiedURL, String merchantUUID) {
        return specifiedURL + "?oid=" + merchantUUID;
    }

    /**
     * Creates a Backend URL that allows you to load some infos about a merchant.
     *
     * @param merchantID
     */
    public static String buildMerchantDetailURL(String merchantID, String imageSize, String logoSize) {
        // The size values are inserted as given, without encoding.
        return baseURL + "/merchant_profiles/" + merchantID + "?image_size=" + imageSize + "&logo_size=" + logoSize;
    }

    public static String buildRequestMerchantFeedbackURL(String merchantID) {
        // per_page=1 limits the response to one feedback entry.
        return baseURL + "/merchant_profiles/" + merchantID + "/feedbacks/?per_page=1";
    }

    public static String buildRequestedFeedbackURL() {
        return baseURL + "/feedbacks/requested";
    }

    public static String buildGiveFeedbackURL(String feedbackId) {
        return baseURL + "/feedbacks/" + feedbackId + "/give";
    }

    public static String buildIgnoreFeedbackURL(String feedbackId) {
        return baseURL + "/feedbacks/" + feedbackId + "/ignore";
    }

    public static String buildAppointmentListURL(String imageSize, String logoSize) {
        return baseURL + "/appointments?per_page=0&page=1&image_size=" + imageSize + "&logo_size=" + logoSize;
    }

    public static String buildOpenURL(String merchant_id) {
        return baseURL + "/merchant_profiles/" + merchant_id + "/open";
    }

    public static String buildMeAuthenticateURL() {
        return baseURL + "/me/authenticate";
    }

    /**
     * Written synchronously with commit(); getAuthenticationToken reads the same key and returns
     * null until this has been called.
     */
    public static void saveAuthenticationToken(Context ctx, String authentication_token) {
        getSharedPreferences(ctx)
                .edit()
                .putString(AUTH_TOKEN_KEY, authentication_token)
                .commit();
    }

    public static String getAuthenticationToken(Context context) {
        return getSharedPreferences(context).getString(AUTH_TOKEN_KEY, null);
    }

    /**
     * Call this, if your tests use the Backend object. While testing, {@link #convertImageURL(String)} returns null.
     *
     * @param isTesting
     */
    public static void setIsTesting(boolean isTesting) {
        Backend.isTesting = isTesting;
    }

    //////////////////////////////////////
    ////////// GOOGLE PLACES /////////////
    //////////////////////////////////////

    /**
     * Returns an url that can be used to request information from google places about a user query.
     *
     * @param place user input
     * @param type can be null to receive all kind of results
     */
    public static String buildPlacesAutocompleteURL(String place, String type) {
        // Language is fixed to German and the place text is encoded, e.g. "Café" becomes
        // input=Caf%C3%A9. The types parameter appears only when type is non-null, and it is
        // inserted unencoded.
        return googlePlacesBaseURL + "?key=" + googlePlacesKey + "&language=de&input=" + Uri.encode(place) + (type != null ? ("&types=" + type) : "");
    }

    public static String buildLocationAutocompleteURL(String place) {
        // Same as buildPlacesAutocompleteURL, with results limited to the geocode type.
        return googlePlacesBaseURL + "?key=" + googlePlacesKey + "&language=de&types=geocode&input=" + Uri.encode(place);
    }

    public static String buildPlaceDetailURL(String placeID) {
        // The place ID is inserted without encoding.
        return googlePlacesDetailBaseURL + "?key=" + googlePlacesKey + "&language=de&placeid=" + placeID;
    }

    public static String buildGooglePlacesPhotoUrl(String photoreference) {
        // The result has no scheme, because googlePlacesPhotoBaseURL has none.
        return googlePlacesPhotoBaseURL + "?key=" + googlePlacesKey + "&maxwidth=1000&photoreference=" + photoreference;
    }

    //////////////////////////////////////
    ////////// APPOINTMENT BOOKING ///////
    //////////////////////////////////////
    public static String buildAcceptAppointmentURL(String appointmentID, String imageSize, String logoSize) {
        // Accept and cancel URLs differ only in the action segment and take the same size
        // parameters.
        return baseURL + "/appointments/" + appointmentID + "/accept?image_size=" + imageSize + "&logo_size=" + logoSize;
    }

    public static String buildCancelAppointmentURL(String appointmentID, String imageSize, String logoSize) {
        return baseURL + "/appointments/" + appointmentID + "/cancel?image_size=" + imageSize + "&logo_size=" + logoSize;
    }

    public static String buildCreateCustomerURL() {
        return baseURL + "/me";
    }

    public static String buildAppointmentDetailURL(String id) {
        return baseURL + "/appointments/" + id;
    }

    //
    // Event Creation
    //

    public static String buildEventURL(String merchantID) {
        return baseURL + "/merchant_profiles/" + merchantID + "/events?per_page=0";
    }

    public static String buildCreateEventURL(String merchantID) {
        return baseURL + "/merchant_profiles/" + merchantID + "/events";
    }

    public static String buildEventThreadURL() {
        return baseURL + "/event_threads";
    }

    /**
     * This class only ever sets the flag to true; hasMessages reads it back.
     */
    public static void setUserHasBookedAppointment(Context context) {
        context
                .getSharedPreferences("messages", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("hasBookedAppointment", true)
                .commit();
    }

    /**
     * Returns false until setUserHasBookedAppointment has been called on this install.
     */
    public static boolean hasMessages(Context context) {
        return context
                .getSharedPreferences("messages", Context.MODE_PRIVATE)
                .getBoolean("hasBookedAppointment", false);
    }
}
