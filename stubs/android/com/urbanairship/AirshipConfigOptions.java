// Stand-in for Urban Airship (com.urbanairship): the settings handed to UAirship.takeOff. Defaults
// come from assets/airshipconfig.properties when the app ships one; the app then sets the fields.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {
    private static final String PROPERTIES_FILE = "airshipconfig.properties";

    public String gcmSender;
    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public boolean inProduction;
    public int developmentLogLevel = Log.DEBUG;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        AirshipConfigOptions options = new AirshipConfigOptions();
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(PROPERTIES_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            return options; // no file: plain defaults
        }
        options.gcmSender = properties.getProperty("gcmSender");
        options.developmentAppKey = properties.getProperty("developmentAppKey");
        options.developmentAppSecret = properties.getProperty("developmentAppSecret");
        options.productionAppKey = properties.getProperty("productionAppKey");
        options.productionAppSecret = properties.getProperty("productionAppSecret");
        // Only these keys are read from the file: developmentLogLevel keeps its default here even
        // when the file sets it, unlike Urban Airship's loader, which also reads that setting.
        options.inProduction = Boolean.parseBoolean(properties.getProperty("inProduction"));
        return options;
    }
}
