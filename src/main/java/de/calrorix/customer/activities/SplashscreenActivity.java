/*
 * Decides where the app goes after launch. A stored authentication token sends the user on at
 * once; without one, the activity registers a customer with the backend once the push channel id
 * exists, retrying on MessageChannelRegistered events from EventBus, and a 15-second timer moves
 * on regardless. A successful registration stores the push alias and the authentication token
 * before moving on. goToMainActivity cancels the timer, opens onboarding or the main screen
 * depending on a shared preference, and finishes the splash screen.
 */
package de.calrorix.customer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.urbanairship.UAirship;

import de.greenrobot.event.EventBus;
import de.calrorix.customer.R;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.events.MessageChannelRegistered;
import de.calrorix.customer.backend.models.Customer;
import de.calrorix.customer.backend.requests.CreateCustomerRequest;

public class SplashscreenActivity extends CrashReportingActivity {
    /**
     * Delay in milliseconds, that is 15 seconds, before timeoutRunnable moves on without a
     * registration result.
     */
    public static final int TIMEOUT = 15000;
    private SpiceManager spiceManager = Backend.getSpiceManager();
    /**
     * Static, so the retry count persists across splash screen instances for the life of the
     * process.
     */
    private static int requestCount = 0;
    private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splashscreen);
        // Registration must happen before tryRegisterWithBackend, so that channel events arriving
        // while waiting reach onEvent.
        EventBus.getDefault().register(this);

        if(Backend.getAuthenticationToken(this) != null){
            goToMainActivity();
        }else{
            tryRegisterWithBackend();
            handler = new Handler();
            handler.postDelayed(timeoutRunnable, TIMEOUT);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	private boolean registrationSent = false;
	/**
	 * onCreate and onEvent can both call this; synchronized together with registrationSent lets at
	 * most one request go out. While the channel id is null nothing is sent, and a later
	 * successful MessageChannelRegistered event tries again.
	 */
	private synchronized void tryRegisterWithBackend(){

        if(!registrationSent
            && UAirship.shared().getPushManager().getChannelId() != null){

        Log.d(getClass().getSimpleName(),"UA ChannelID is valid; Registering with Backend!");
        registrationSent = true;
        spiceManager.execute(new CreateCustomerRequest(this), new CustomerListener());
        }
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            goToMainActivity();
        }
    };
    /**
     * greenrobot EventBus delivers events here by the onEvent method name; only successful
     * registrations trigger a new attempt.
     */
    public void onEvent(MessageChannelRegistered event){
        if(event.isSuccess())
            tryRegisterWithBackend();
    }

    private class CustomerListener extends ErrorHandlingRequestListener<Customer> {

        public CustomerListener(){
            super(SplashscreenActivity.this);
        }


        @Override
        public boolean handleRequestFailure(SpiceException ex) {
            // With requestCount starting at 0, up to five retries are sent, each reusing this
            // listener. Returning true marks the failure as handled, and returning false leaves it
            // to ErrorHandlingRequestListener.
            if (requestCount < 5) {
                requestCount++;
                spiceManager.execute(new CreateCustomerRequest(SplashscreenActivity.this), this);
                return true;
            }
            return false;
        }

        @Override
        public void handleRequestSuccess(Customer customer) {

            if (customer != null) {
                Log.e("SplashscreenActivity", "New Alias: " + customer.getUrban_airship_alias());
                UAirship.shared().getPushManager().setAlias(customer.getUrban_airship_alias());
                Backend.saveAuthenticationToken(SplashscreenActivity.this, customer.getAuthentication_token());
                goToMainActivity();
            } else {
                handleErrorDefault(SplashscreenActivity.this, new SpiceException("SplashScreenActivity: The Customer was null!"));
            }
        }
    }

    private void goToMainActivity() {

        // Cancels the pending timeout so that a success does not start the next screen a second
        // time.
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("onboarding", MODE_PRIVATE);
        // The flag defaults to false, so a first launch, or any launch before the flag is stored,
        // opens onboarding.
        boolean isOnboardingFinished = sharedPreferences.getBoolean("onboardingFinished", false);

        if (!isOnboardingFinished) {
            startActivity(new Intent(this, OnboardingActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash screen, so Back does not return to it.
        finish();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The SpiceManager runs only between onStart and onStop, so requests need the activity to
        // be started.
        spiceManager.start(this);
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // A splash screen left before registration ends opens nothing later.
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        super.onDestroy();
    }
}
