/*
 * Drives the account screens from start to finish under Robolectric: signup with its OTP, login,
 * and forgot password. Each test checks which screen every step opens and what UserSession holds
 * afterwards. The helpers click real views and then poll through TestSupport.waitFor until the
 * screen's answer arrives, because replies come back after the click returns. OTPs are read back
 * with TestSupport.lastOtp. Each test uses its own random mobile, so accounts made by other tests
 * don't get in the way. register also leaves the session logged out, so login tests start signed
 * out.
 */
package com.lorlanex.aiteacher;

import static com.lorlanex.aiteacher.TestSupport.lastOtp;
import static com.lorlanex.aiteacher.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once before any test in the class; lastOtp and every screen's requests in these
        // tests rely on it.
        TestSupport.startStandIn();
    }

    private static String newMobile() {
        // nextInt(99_999_999) gives 0 to 99,999,998, so the prefix is a nine-digit number from
        // 900000000 up. A trailing 1 makes ten digits: a draw of 12345 yields "9000123451".
        return Integer.toString(900_000_000 + new Random().nextInt(99_999_999)) + "1";
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the lambda stores the first
     * non-null one in a one-slot array; a plain local could not be assigned inside it.
     */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Fills the signup form once the dropdowns have loaded and returns the OTP screen it opens. */
    private static Intent signUp(String mobile, String password, String confirmPassword) throws Exception {
        SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
        MaterialAutoCompleteTextView board = signup.findViewById(R.id.signupBoardInput);
        MaterialAutoCompleteTextView standard = signup.findViewById(R.id.signupStandardInput);
        waitFor(() -> standard.getText().length() > 0);
        assertEquals("CBSE", board.getText().toString());
        assertEquals("Class 5", standard.getText().toString());
        assertEquals(6, standard.getAdapter().getCount());

        type(signup, R.id.signupNameInput, "Asha Rao");
        type(signup, R.id.signupEmailInput, "asha@example.com");
        type(signup, R.id.signupMobileInput, mobile);
        type(signup, R.id.signupPasswordInput, password);
        type(signup, R.id.signupConfirmPasswordInput, confirmPassword);
        signup.findViewById(R.id.signupButton).performClick();
        if (!password.equals(confirmPassword)) {
            assertEquals("Passwords do not match", ((TextView) signup.findViewById(R.id.signupConfirmPasswordInput)).getError());
            return shadowOf(signup).getNextStartedActivity();
        }
        Intent otpIntent = nextStarted(signup);
        // Idling the main looper lets the screen handle the rest of the reply before the signup
        // button is expected to be enabled again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("Back on the form, signup can be sent again", signup.findViewById(R.id.signupButton).isEnabled());
        return otpIntent;
    }

    private static SignupOtpActivity otpScreen(Intent intent) {
        return Robolectric.buildActivity(SignupOtpActivity.class, intent).setup().get();
    }

    private static void verify(SignupOtpActivity otpScreen, String otp) {
        type(otpScreen, R.id.signupOtpInput, otp);
        otpScreen.findViewById(R.id.signupOtpVerifyButton).performClick();
    }

    /** Signs a new account up and verifies it through the screens, then logs out. */
    private static void register(String mobile, String password) throws Exception {
        SignupOtpActivity otpScreen = otpScreen(signUp(mobile, password, password));
        verify(otpScreen, lastOtp(mobile));
        assertOpens(BoardActivity.class, nextStarted(otpScreen));
        // Leaves the account registered but the session signed out, so the caller starts from a
        // logged-out app.
        new UserSession(RuntimeEnvironment.getApplication()).clearLogin();
    }

    @Test
    public void signupAndOtpSaveTheSessionAndOpenTheBoard() throws Exception {
        String mobile = newMobile();
        Intent otpIntent = signUp(mobile, "secret1", "secret1");
        assertOpens(SignupOtpActivity.class, otpIntent);
        // The OTP screen gets the mobile and a non-empty token as extras; verification on that
        // screen depends on both.
        assertEquals(mobile, otpIntent.getStringExtra("mobile_no"));
        assertFalse(otpIntent.getStringExtra("api_token").isEmpty());

        SignupOtpActivity otpScreen = otpScreen(otpIntent);
        verify(otpScreen, lastOtp(mobile));

        assertOpens(BoardActivity.class, nextStarted(otpScreen));
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        assertEquals("Asha Rao", session.getName());
        assertEquals("Class 5", session.getStandard());
        assertEquals(mobile, session.getUsername());
    }

    @Test
    public void signupRefusesPasswordsThatDiffer() throws Exception {
        assertNull(signUp(newMobile(), "secret1", "secret2"));
    }

    @Test
    public void signupOtpRefusesAWrongOtpAndResendsANewOne() throws Exception {
        String mobile = newMobile();
        SignupOtpActivity otpScreen = otpScreen(signUp(mobile, "secret1", "secret1"));
        String firstOtp = lastOtp(mobile);

        // A made-up code must be refused with a toast and leave the session signed out. A resend
        // must then produce an OTP different from the first one.
        verify(otpScreen, "0000");
        waitForToast("Invalid OTP.");
        assertFalse(new UserSession(RuntimeEnvironment.getApplication()).isLoggedIn());

        otpScreen.findViewById(R.id.signupOtpResendLink).performClick();
        waitForToast("OTP resent successfully.");
        assertNotEquals(firstOtp, lastOtp(mobile));
    }

    @Test
    public void signupOtpRetriesOnceWithAFreshTokenWhenTheTokenIsRefused() throws Exception {
        String mobile = newMobile();
        // Replacing the token with a refused value checks that verification still reaches the
        // board, which needs a fresh token and a retry. It also checks that no log line contains
        // the saved token or the signup email.
        Intent otpIntent = signUp(mobile, "secret1", "secret1").putExtra("api_token", "expired");
        SignupOtpActivity otpScreen = otpScreen(otpIntent);

        verify(otpScreen, lastOtp(mobile));

        assertOpens(BoardActivity.class, nextStarted(otpScreen));
        String token = new UserSession(RuntimeEnvironment.getApplication()).getApiToken();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(token) || item.msg.contains("asha@example.com"));
        }
    }

    @Test
    public void loginSavesTheSessionAndOpensTheBoard() throws Exception {
        String mobile = newMobile();
        register(mobile, "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        type(login, R.id.loginMobileInput, mobile);
        type(login, R.id.loginPasswordInput, "secret1");
        login.findViewById(R.id.loginButton).performClick();

        assertOpens(BoardActivity.class, nextStarted(login));
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        assertEquals("Asha Rao", session.getName());
        assertEquals("Class 5", session.getStandard());
        assertFalse(session.getApiToken().isEmpty());
    }

    @Test
    public void loginShowsTheServersRefusalAndEnablesTheButtonAgain() throws Exception {
        String mobile = newMobile();
        register(mobile, "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        type(login, R.id.loginMobileInput, mobile);
        type(login, R.id.loginPasswordInput, "wrong");
        login.findViewById(R.id.loginButton).performClick();

        // A wrong password must show the server's message, re-enable the button and keep the
        // session signed out.
        waitForToast("Incorrect password.");
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertFalse(new UserSession(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void loginWithAnEmptyMobileMarksTheFieldAndSendsNothing() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        type(login, R.id.loginPasswordInput, "secret1");
        login.findViewById(R.id.loginButton).performClick();

        // With the mobile empty, the check runs before anything is sent: the field shows the error
        // and no toast appears.
        assertEquals("Enter mobile number", ((TextView) login.findViewById(R.id.loginMobileInput)).getError());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordResetsThePasswordThroughTheOtp() throws Exception {
        String mobile = newMobile();
        register(mobile, "secret1");
        ForgotPasswordActivity forgot = Robolectric.setupActivity(ForgotPasswordActivity.class);
        type(forgot, R.id.forgotPasswordMobileInput, mobile);
        forgot.findViewById(R.id.forgotPasswordButton).performClick();
        Intent otpIntent = nextStarted(forgot);
        assertOpens(ForgotPasswordOtpActivity.class, otpIntent);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the OTP screen opens, the send button must be usable again for a later request.
        assertTrue("Back here, an OTP can be sent again", forgot.findViewById(R.id.forgotPasswordButton).isEnabled());

        ForgotPasswordOtpActivity otpScreen = Robolectric.buildActivity(ForgotPasswordOtpActivity.class, otpIntent).setup().get();
        // Resending first means the code typed next is the newer one from lastOtp, so the resend
        // must replace the code the server accepts.
        otpScreen.findViewById(R.id.forgotPasswordOtpResendButton).performClick();
        waitForToast("OTP resent successfully.");
        type(otpScreen, R.id.forgotPasswordOtpInput, lastOtp(mobile));
        otpScreen.findViewById(R.id.forgotPasswordOtpButton).performClick();
        Intent changeIntent = nextStarted(otpScreen);
        assertOpens(ForgotPasswordChangeActivity.class, changeIntent);

        ForgotPasswordChangeActivity change = Robolectric.buildActivity(ForgotPasswordChangeActivity.class, changeIntent).setup().get();
        type(change, R.id.forgotPasswordNewPasswordInput, "secret2");
        type(change, R.id.forgotPasswordConfirmPasswordInput, "secret2");
        change.findViewById(R.id.forgotPasswordChangeButton).performClick();
        // The change screen answers after a reply arrives, so the test polls for the success
        // dialog before pressing OK. OK must then open login with the session signed out, and the
        // new password must work.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.passwordResetSuccessOkButton).performClick();

        assertOpens(LoginActivity.class, shadowOf(change).getNextStartedActivity());
        assertFalse(new UserSession(RuntimeEnvironment.getApplication()).isLoggedIn());
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.loginMobileInput, mobile);
        type(login, R.id.loginPasswordInput, "secret2");
        login.findViewById(R.id.loginButton).performClick();
        assertOpens(BoardActivity.class, nextStarted(login));
    }

    @Test
    public void forgotPasswordShowsTheRefusalForAnUnregisteredMobile() throws Exception {
        ForgotPasswordActivity forgot = Robolectric.setupActivity(ForgotPasswordActivity.class);
        type(forgot, R.id.forgotPasswordMobileInput, newMobile());
        forgot.findViewById(R.id.forgotPasswordButton).performClick();

        // An unregistered number must give the server's refusal and leave the button enabled for
        // another try.
        waitForToast("Mobile number is not registered.");
        assertTrue(forgot.findViewById(R.id.forgotPasswordButton).isEnabled());
    }
}
