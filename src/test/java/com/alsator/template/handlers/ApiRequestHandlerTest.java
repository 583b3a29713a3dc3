/*
 * Each test starts a StubServer, points ApiRequestHandler at it through its static override and
 * then builds MainActivity. A listener records everything added to answeredRequests. The tests
 * enqueue request objects, block in await while the main looper runs, and then read StatusCode and
 * other fields from each request's response. stop tears the pieces down in reverse order and
 * clears the override.
 */
package com.alsator.template.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alsator.stub.StubServer;
import com.alsator.template.MainActivity;
import com.alsator.template.valueObjects.Priority;
import com.alsator.template.valueObjects.RequestBase;
import com.alsator.template.valueObjects.RequestFile;
import com.alsator.template.valueObjects.RequestLogin;
import com.alsator.template.valueObjects.RequestPassword;
import com.alsator.template.valueObjects.RequestUser;

import app.storage.RequestCollection;
import app.storage.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The backend protocol through the app's own queue: requests go on model.pendingRequests, the
 * ApiRequestHandler built by MainActivity sends them to the stand-in server, and each comes back
 * on model.answeredRequests carrying its response.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestHandlerTest
{
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** Every request that reached answeredRequests, in arrival order (handlers may take it off again). */
    private final List<RequestBase> completed = new ArrayList<>();

    @Before
    public void start() throws Exception
    {
        server = StubServer.start();
        // Set before the activity is built, so the override is already in place when MainActivity
        // creates its handler.
        ApiRequestHandler.serverUrlOverride = server.url();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Only additions are recorded. The empty removal callback means completed keeps a request
        // even after a handler takes it off again.
        activity.model.answeredRequests.listeners.add(new RequestListener()
        {
            @Override
            public void onRequestAdded(RequestCollection collection, Object request)
            {
                completed.add((RequestBase)request);
            }

            @Override
            public void onRequestRemoved(RequestCollection collection, Object request)
            {
            }
        });
    }

    @After
    public void stop()
    {
        controller.pause().stop().destroy();
        // The override is static, so leaving it set would point later tests at a server that has
        // already stopped.
        ApiRequestHandler.serverUrlOverride = null;
        server.stop();
    }

    /** Idles the main looper until every request has reached answeredRequests (at most 15 s). */
    private void await(RequestBase... requests) throws InterruptedException
    {
        // Runs in rounds until a 15 s wall-clock deadline. Each round runs the main looper for 100
        // ms of looper time to deliver posted callbacks, then checks every request against
        // completed with contains, and sleeps 20 ms so background threads get real time. Called
        // with no requests, all stays true and it returns after the first round.
        final long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            boolean all = true;
            for (RequestBase request : requests)
                all &= completed.contains(request);
            if (all)
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("requests did not come back; completed: " + completed);
    }

    private static RequestLogin login(String identifier, String password)
    {
        final RequestLogin request = new RequestLogin();
        // set takes the value first and the field name second.
        request.set(identifier, "Identifier");
        request.set(password, "Password");
        return request;
    }

    @Test
    public void loginWithTheGoodPasswordGivesTheUser() throws Exception
    {
        final RequestLogin request = login("anna@example.com", "secret");
        activity.model.pendingRequests.add(request);
        await(request);

        assertTrue(String.valueOf(request.response), request.response instanceof RequestUser.ResponseUser);
        // StatusCode 0 marks success in these tests, and any other value marks a failure.
        assertEquals(Integer.valueOf(0), request.response.getInt("StatusCode"));
        // The request has left the pending queue by the time its answer arrives.
        assertTrue(activity.model.pendingRequests.isEmpty());
    }

    @Test
    public void loginWithAWrongPasswordFails() throws Exception
    {
        final RequestLogin request = login("anna@example.com", "wrong");
        activity.model.pendingRequests.add(request);
        await(request);

        assertNotNull(request.response);
        assertNotEquals(Integer.valueOf(0), request.response.getInt("StatusCode"));
    }

    @Test
    public void aBatchGetsItsResponsesInOrder() throws Exception
    {
        final RequestLogin wrong = login("anna@example.com", "wrong");
        final RequestPassword unknown = new RequestPassword();
        unknown.set("nobody@example.com", "Mail");
        final RequestLogin good = login("bob@example.com", "secret");
        // All three go on the queue before the looper runs, so the handler can send them together.
        // The order checks show that answers arrive in queue order even when the first two fail.
        activity.model.pendingRequests.add(wrong);
        activity.model.pendingRequests.add(unknown);
        activity.model.pendingRequests.add(good);
        await(wrong, unknown, good);

        assertEquals(Integer.valueOf(3), wrong.response.getInt("StatusCode"));
        assertEquals(Integer.valueOf(4), unknown.response.getInt("StatusCode"));
        assertEquals(Integer.valueOf(0), good.response.getInt("StatusCode"));
        assertTrue(good.response instanceof RequestUser.ResponseUser);
        assertTrue(completed.indexOf(wrong) < completed.indexOf(unknown));
        assertTrue(completed.indexOf(unknown) < completed.indexOf(good));
    }

    @Test
    public void anUploadedFileDownloadsByItsHash() throws Exception
    {
        final byte[] bytes = "placeholder file for the upload test".getBytes(StandardCharsets.UTF_8);
        final File source = new File(activity.getCacheDir(), "note.txt");
        Files.write(source.toPath(), bytes);

        final RequestFile upload = new RequestFile();
        upload.priority = Priority.height;
        upload.file = source;
        activity.model.pendingRequests.add(upload);
        await(upload);

        // The upload's response carries the content hash and the extension taken from the uploaded
        // file's name, here txt.
        assertEquals(Integer.valueOf(0), upload.response.getInt("StatusCode"));
        final String hash = (String)upload.response.get("Hash");
        assertNotNull(hash);
        assertEquals("txt", upload.response.get("Extension"));

        final RequestFile download = new RequestFile();
        download.priority = Priority.height;
        // The download names the file as hash plus extension. localFile sets where the bytes land,
        // in a subfolder the test does not create.
        download.set(hash + ".txt", "HashWithExtension");
        download.localFile = new File(activity.getCacheDir(), "downloaded/" + hash + ".txt");
        activity.model.pendingRequests.add(download);
        await(download);

        assertEquals(Integer.valueOf(0), download.response.getInt("StatusCode"));
        assertArrayEquals(bytes, Files.readAllBytes(download.localFile.toPath()));
        // No sibling file with the .download suffix may remain once the download is done.
        assertTrue(!new File(download.localFile.getPath() + ".download").exists());
    }
}
