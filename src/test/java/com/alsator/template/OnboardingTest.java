/*
 * Drives the app through AppDriver from the consent screen onward. Each test gets a fresh driver:
 * start launches the app and taps the consent button, and stop closes the driver, so no state
 * carries from one test to the next. Most tests log in through the first two text fields, then
 * walk through project choice, the two wizard pages and the profile page by tapping visible
 * labels. They check the outcome in three places: the screen texts, the container on top of the
 * model's stack, and what the driver's server recorded for the account.
 */
package com.alsator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import app.template.ProfileEditView;

import com.alsator.template.valueObjects.ContainerHome;
import com.alsator.template.valueObjects.ContainerProjects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 4-9: log in, forgotten password, choosing a project, the wizard, the profile and logging out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class OnboardingTest
{
    private AppDriver app;

    @Before
    public void start() throws Exception
    {
        app = new AppDriver();
        app.launch();
        app.tap("Accept and continue");
    }

    @After
    public void stop()
    {
        app.close();
    }

    /**
     * Relies on the login page listing the mail field first and the password field second among
     * the driver's fields.
     */
    private void login(String mail, String password)
    {
        app.fields().get(0).setText(mail);
        app.fields().get(1).setText(password);
        app.tap("Login");
    }

    @Test
    public void loginShowsTheUsersProjects()
    {
        login("anna@example.com", "secret");

        assertTrue(app.model().containerStack.peek() instanceof ContainerProjects);
        assertNotNull(app.find("Sample Conference"));
        assertNotNull(app.find("Sample Summit"));
        // Metadata slot 1 of the logged-in user holds the first name the server returned for this
        // account.
        assertEquals("Anna", app.model().user.getMetadatas().get(1));
    }

    @Test
    public void wrongPasswordShowsAMessageAndAnEmptyFieldDisablesLogin()
    {
        login("anna@example.com", "wrong");
        assertTrue(app.dialogTexts().toString(), !app.dialogTexts().isEmpty());
        assertNotNull(app.find("Login"));

        assertNull(app.model().user.id);

        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // A single space must count as empty for the button. settle lets the change reach the
        // button before its enabled state is read.
        app.fields().get(0).setText(" ");
        app.settle();
        // find gives the view that shows the label, so the loop climbs to the enclosing
        // CustomButton, which holds the enabled state. If no ancestor is a CustomButton, the climb
        // reaches a parent that is not a View and the cast throws ClassCastException.
        android.view.View button = app.find("Login");
        while (!(button instanceof app.overlay.CustomButton))
            button = (android.view.View)button.getParent();
        assertTrue("an empty field disables Login", !button.isEnabled());
    }

    @Test
    public void resetPasswordSendsTheMailAndShowsTheHint()
    {
        app.tap("Reset password");
        app.fields().get(0).setText("bob@example.com");
        app.tap("Reset");

        // The server keys recorded reset requests by the mail address that was entered.
        assertTrue(app.server.passwordResets.containsKey("bob@example.com"));
        assertTrue(app.dialogTexts().toString(), !app.dialogTexts().isEmpty());
    }

    @Test
    public void onboardingGoesThroughProjectWizardAndProfileToHome()
    {
        login("anna@example.com", "secret");
        app.tap("Sample Conference");
        assertNotNull(app.find("Get started"));
        app.tap("Get started");
        assertNotNull(app.find("Allow notifications"));
        app.tap("Skip");
        assertNotNull(app.find("Allow location"));
        app.tap("Skip");
        // Field index 2 on the profile page is the one whose value the server stores in metadata
        // slot 6, as the last assertion checks.
        app.fields().get(2).setText("Example Group");
        app.tap("Save");

        assertTrue(app.model().containerStack.peek() instanceof ContainerHome);
        // Choosing Sample Conference sets project id 1 on the model.
        assertEquals(Integer.valueOf(1), app.model().project.id);
        assertEquals("Example Group", app.server.byIdentifier("anna@example.com").metadata.get(6));
    }

    /**
     * The 400dp height, far shorter than the class's 1400dp, places the required question below
     * the visible area. The failed Save must then scroll to it for getGlobalVisibleRect to return
     * true. Bob goes straight from login to Get started, with no project list to tap.
     */
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void profileRefusesSaveUntilTheRequiredQuestionIsAnswered()
    {
        login("bob@example.com", "secret");
        app.tap("Get started");
        app.tap("Skip");
        app.tap("Skip");
        final ProfileEditView page = app.all(ProfileEditView.class).get(0);
        // The question box is laid out below the metadata box, not beside it.
        assertTrue(page._viewBoxQuestions.getTop() >= page._viewBoxMetadatas.getBottom());
        assertNotNull(app.find("City"));

        app.tap("Save");
        // Saving with the required question unanswered keeps the profile container on top instead
        // of moving on to home.
        assertTrue(app.model().containerStack.peek() instanceof com.alsator.template.valueObjects.ContainerProfile);
        final android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue("the page scrolls to the question", app.find("What do you expect from the event?").getGlobalVisibleRect(shown));

        // The last field on the page is the answer to the required question, and the server stores
        // it under the key expectations.
        app.fields().get(app.fields().size() - 1).setText("Good talks");
        app.tap("Save");
        assertTrue(app.model().containerStack.peek() instanceof ContainerHome);
        assertEquals("Good talks", app.server.byIdentifier("bob@example.com").answers.get("expectations"));
    }

    @Test
    public void profilePhotoIsPickedFromTheGalleryAndUploaded() throws Exception
    {
        login("anna@example.com", "secret");
        app.tap("Sample Conference");
        app.tap("Get started");
        app.tap("Skip");
        app.tap("Skip");

        // Touching the photo opens a three-item chooser, and clickOnItem(1) picks Gallery.
        app.touch(app.all(ProfileEditView.class).get(0)._viewPhoto);
        assertEquals("[Camera, Gallery, Cancel]", app.dialogTexts().toString());
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(1);
        app.settle();
        // The system picker hands back a picture.
        final File picked = new File(app.activity.getCacheDir(), "me.jpg");
        // A 200x200 red JPEG written to the cache folder plays the picture the gallery returns.
        final Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked))
        {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // receiveResult answers the activity the Gallery choice started, returning RESULT_OK with
        // the file's uri as data.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.settle();
        app.tap("Save");

        assertNotNull(app.server.byIdentifier("anna@example.com").photo);
    }

    /**
     * The permissions are granted before any tap, so the app finds them already granted. Each
     * Allow button then moves the wizard on instead of leaving it waiting on a system prompt.
     */
    @Test
    public void wizardAllowsNotificationsAndLocation()
    {
        // The user answers the system prompts with Allow.
        org.robolectric.Shadows.shadowOf(app.activity.getApplication()).grantPermissions(
                "android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.BLUETOOTH_SCAN");
        login("anna@example.com", "secret");
        app.tap("Sample Conference");
        app.tap("Get started");

        app.tap("Allow notifications");
        // The screen texts are the failure message, so a failed step shows what the page held
        // instead.
        assertNotNull(String.join("\n", app.texts()), app.find("Allow location"));
        app.tap("Allow location");

        assertNotNull(String.join("\n", app.texts()), app.find("Save"));
        assertTrue(app.model().containerStack.peek() instanceof com.alsator.template.valueObjects.ContainerProfile);
    }

    @Test
    public void logoutAfterConfirmingWipesTheSessionAndStartsOver()
    {
        login("anna@example.com", "secret");
        app.tap("Sample Conference");
        app.tap("Get started");
        app.tap("Skip");
        app.tap("Skip");
        app.tap("Save");
        // The tab at index 2 leads to the page with the Log out entry.
        app.tapTab(2);

        // The first tap only opens a confirmation. tapDialog presses the dialog's button with the
        // same label, and only then is the session wiped.
        app.tap("Log out");
        app.tapDialog("Log out");

        assertNull(app.model().user.id);
        // After logout the app is back on the consent screen that start passed through.
        assertNotNull(String.join("\n", app.texts()), app.find("Accept and continue"));
    }
}
