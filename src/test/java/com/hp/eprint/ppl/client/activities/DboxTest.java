/*
 * Runs Dbox against a file tree in a temporary folder that is set as dropbox.root, and the tests
 * treat the files written there as the account's contents. Before each test, any earlier session
 * is unlinked and Dbox is launched on its login screen (flipper child 0). login() walks through
 * the sign-in activity and waits for the browser (child 1). Listing, downloading and printing run
 * in the background, so helpers wait with TestSupport.await on the path title or on dialog state.
 * Tests cover the stored token, folder browsing, the exit prompt, listing failures, selection
 * across folders and handing downloads to DirectorySearch.
 */
package com.hp.eprint.ppl.client.activities;

import static com.hp.eprint.ppl.client.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.activities.directory.DirectorySearch;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.data.application.PrintableData;
import com.hp.eprint.ppl.client.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DboxTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaced on each launch(), so dbox always refers to the newest activity.
     */
    private ActivityController<Dbox> controller;
    private Dbox dbox;

    /** Account: A.txt 300 B, b.txt 2 KB, docs/c.pdf 20000 B, docs/sub/d.txt 10 B, empty/. */
    @Before
    public void start() throws Exception {
        file("A.txt", 300);
        file("b.txt", 2048);
        file("docs/c.pdf", 20000);
        file("docs/sub/d.txt", 10);
        tmp.newFolder("empty");
        // Set before launching so the session reads from the tree above.
        System.setProperty("dropbox.root", tmp.getRoot().getPath());
        // Unlinking drops any session left by an earlier test, so each test begins at the login
        // screen.
        new AndroidAuthSession(null).unlink();
        launch();
    }

    /** Starts Dbox as the dashboard's tile does. */
    private void launch() {
        controller = Robolectric.buildActivity(Dbox.class, new Intent(RuntimeEnvironment.getApplication(), Dbox.class)).setup();
        dbox = controller.get();
    }

    private File file(String path, int size) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        // Files are zero-filled to the given size, since sizes feed the size column and the bar
        // totals.
        return Files.write(f.toPath(), new byte[size]).toFile();
    }

    private String text(int id) {
        return ((TextView) dbox.findViewById(id)).getText().toString();
    }

    private int screen() {
        return ((ViewFlipper) dbox.findViewById(R.id.dbox_viewFlipper)).getDisplayedChild();
    }

    /**
     * Builds the row through the adapter, so it reflects current data and its click reaches the
     * row's own listener.
     */
    private View row(int i) {
        ListView list = dbox.findViewById(R.id.dbox_list);
        return list.getAdapter().getView(i, null, list);
    }

    private String rowText(int i, int id) {
        View v = row(i).findViewById(id);
        // Returns null for a hidden view, "true" or "false" for a checkbox, and the text
        // otherwise.
        return v.getVisibility() != View.VISIBLE ? null
                : v instanceof CheckBox ? "" + ((CheckBox) v).isChecked() : ((TextView) v).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < ((ListView) dbox.findViewById(R.id.dbox_list)).getAdapter().getCount(); i++) {
            names.add(rowText(i, R.id.filebrowser_element_filename));
        }
        return names;
    }

    /** Taps Connect, runs the sign-in it starts as Android would, and comes back to Dbox. */
    private void login() throws Exception {
        // Connect starts AuthActivity, which finishes at once here. The pause and resume let Dbox
        // pick up the finished sign-in.
        dbox.findViewById(R.id.plugins_login_button).performClick();
        Intent signIn = shadowOf(dbox).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(AuthActivity.class, signIn).setup().get().isFinishing());
        controller.pause().resume();
        await(() -> screen() == 1);
    }

    /**
     * The path title is the signal that a listing has landed.
     */
    private void go(Runnable action, String title) throws Exception {
        action.run();
        await(() -> text(R.id.dbox_path).equals(title));
    }

    private void open(int row, String title) throws Exception {
        go(() -> row(row).performClick(), title);
    }

    /**
     * For example, bar(1, 300, "file") expects "1", Util.formatSize(300) and "file" joined by
     * spaces. Printing is enabled only when the count is above 0.
     */
    private void bar(int count, long bytes, String label) {
        assertEquals(count + " " + Util.formatSize(bytes) + " " + label, text(R.id.printlayout_numberoffiles) + " "
                + text(R.id.printlayout_sizeoffiles) + " " + text(R.id.printlayout_typeoffile));
        assertEquals(count > 0, dbox.findViewById(R.id.printlayout_printcontainer).isEnabled());
    }

    private String token() {
        // Null once disconnected.
        return dbox.getSharedPreferences("dbox_prefs", Context.MODE_PRIVATE).getString("DBOX_ACCESS_SECRET", null);
    }

    private void confirmExit(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dbox.getString(R.string.exit_filebrowser_confirm), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectStoresTheTokenAndALaterStartListsWithIt() throws Exception {
        assertEquals(0, screen());
        login();
        assertEquals("Dropbox", text(R.id.dbox_path));
        // Folders come before files. Folder rows show no size, and file rows show their formatted
        // size, such as "2.0 KB" for 2048 bytes.
        assertEquals(List.of("docs", "empty", "A.txt", "b.txt"), names());
        assertNull(rowText(0, R.id.filebrowser_element_filesize));
        assertEquals("300 B", rowText(2, R.id.filebrowser_element_filesize));
        assertEquals("2.0 KB", rowText(3, R.id.filebrowser_element_filesize));
        String token = token();
        assertTrue(token != null && !token.isEmpty());

        // A fresh launch lists with the saved token, without signing in. Disconnecting returns to
        // login, and a new login stores a different token.
        controller.pause().stop().destroy();
        launch();
        await(() -> screen() == 1);
        assertEquals("Dropbox", text(R.id.dbox_path));
        assertEquals(token, token());
        assertEquals(token, dbox.mApi.getSession().getOAuth2AccessToken());
        shadowOf(dbox).clickMenuItem(R.id.plugins_menu_disconnect);
        assertEquals(0, screen());
        login();
        assertNotEquals(token, token());
    }

    @Test
    public void browseOpensFoldersGoesBackAndShowsEmptyFolders() throws Exception {
        login();
        open(0, "Dropbox/docs");
        assertEquals(List.of("sub", "c.pdf"), names());
        open(0, "Dropbox/docs/sub");
        assertEquals(List.of("d.txt"), names());
        go(dbox::onBackPressed, "Dropbox/docs");
        go(dbox::onBackPressed, "Dropbox");
        open(1, "Dropbox/empty");
        // An empty folder hides the list and shows the empty-folder message, and going back
        // restores the list.
        assertEquals(View.GONE, dbox.findViewById(R.id.dbox_list).getVisibility());
        assertEquals(View.VISIBLE, dbox.findViewById(R.id.plugins_empty_folder).getVisibility());
        go(dbox::onBackPressed, "Dropbox");
        assertEquals(View.VISIBLE, dbox.findViewById(R.id.dbox_list).getVisibility());
        assertEquals(View.GONE, dbox.findViewById(R.id.plugins_empty_folder).getVisibility());
        // At the root with nothing selected, back finishes without asking.
        dbox.onBackPressed();
        assertTrue(dbox.isFinishing());
    }

    @Test
    public void leavingTheRootAsksFirstOnlyWithASelection() throws Exception {
        login();
        // Row 2 is A.txt, and selecting it makes leaving ask first.
        row(2).performClick();
        dbox.findViewById(R.id.topbar_home).performClick();
        confirmExit(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dbox.isFinishing());
        dbox.onBackPressed();
        confirmExit(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dbox.isFinishing());
    }

    @Test
    public void failedListingShowsTheMessageAndReturnsToLoginInTheSameFolder() throws Exception {
        login();
        open(0, "Dropbox/docs");
        // Removing docs/sub makes its listing fail. Dbox returns to login with a toast containing
        // "not found", and signing in again lists docs without the folder.
        new File(tmp.getRoot(), "docs/sub/d.txt").delete();
        new File(tmp.getRoot(), "docs/sub").delete();
        row(0).performClick();
        await(() -> screen() == 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not found"));
        login();
        assertEquals("Dropbox/docs", text(R.id.dbox_path));
        assertEquals(List.of("c.pdf"), names());
    }

    @Test
    public void selectionSpansFoldersUntilClearedOrDisconnected() throws Exception {
        login();
        bar(0, 0, "files");
        row(2).performClick();
        bar(1, 300, "file");
        open(0, "Dropbox/docs");
        row(1).performClick();
        open(0, "Dropbox/docs/sub");
        row(0).performClick();
        // The total is 300 + 20000 + 10 = 20310 bytes over 3 files.
        bar(3, 20310, "files");
        go(dbox::onBackPressed, "Dropbox/docs");
        // A folder row shows how many selected files lie under it. docs counts c.pdf and d.txt as
        // 2, and empty shows nothing.
        assertEquals("1", rowText(0, R.id.filebrowser_element_selected));
        assertEquals("true", rowText(1, R.id.filebrowser_element_checkbox));
        go(dbox::onBackPressed, "Dropbox");
        assertEquals("2", rowText(0, R.id.filebrowser_element_selected));
        assertNull(rowText(1, R.id.filebrowser_element_selected));
        assertEquals("true", rowText(2, R.id.filebrowser_element_checkbox));
        row(2).performClick();
        // Unselecting A.txt leaves 2 files and 20010 bytes.
        bar(2, 20010, "files");
        assertEquals("false", rowText(2, R.id.filebrowser_element_checkbox));

        // Clearing the selection resets the bar and every folder count.
        shadowOf(dbox).clickMenuItem(R.id.plugins_menu_clearselection);
        bar(0, 0, "files");
        assertNull(rowText(0, R.id.filebrowser_element_selected));
        open(0, "Dropbox/docs");
        assertEquals("false", rowText(1, R.id.filebrowser_element_checkbox));

        // A selection made before disconnecting is gone after the next login, along with the
        // token.
        row(1).performClick();
        shadowOf(dbox).clickMenuItem(R.id.plugins_menu_disconnect);
        assertEquals(0, screen());
        assertNull(token());
        login();
        assertEquals("Dropbox", text(R.id.dbox_path));
        bar(0, 0, "files");
        assertNull(rowText(0, R.id.filebrowser_element_selected));
    }

    /**
     * Waits for the progress dialog to close, then returns the started intent, or null when
     * printing started nothing.
     */
    private Intent print() throws Exception {
        dbox.findViewById(R.id.printlayout_printcontainer).performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return shadowOf(dbox).getNextStartedActivity();
    }

    /**
     * The intent carries only an id, which is used to look up the printable data list in
     * ApplicationData.
     */
    private List<File> printed(Intent intent) {
        assertEquals(DirectorySearch.class.getName(), intent.getComponent().getClassName());
        List<File> files = new ArrayList<File>();
        for (PrintableData data : ApplicationData.getInstance()
                .getPrintableDataContext(intent.getIntExtra("ePrint_PrintableDataContextId", -1)).getPrintableDataList()) {
            files.add(data.getFile());
        }
        return files;
    }

    @Test
    public void printDownloadsTheSelectionOnceAndHandsItToDirectorySearch() throws Exception {
        login();
        row(2).performClick();
        open(0, "Dropbox/docs");
        row(1).performClick();
        // Downloads keep their account path under the cache directory. The progress maximum is 300
        // + 20000 = 20300.
        List<File> expected = List.of(new File(dbox.getCacheDir(), "A.txt"), new File(dbox.getCacheDir(), "docs/c.pdf"));
        assertEquals(expected, printed(print()));
        ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(20300, bar.getMax());
        assertEquals(20300, bar.getProgress());
        assertEquals(300, expected.get(0).length());
        assertEquals(20000, expected.get(1).length());

        // With the sources deleted, printing again yields the same cached files and progress 0, so
        // files already downloaded are not fetched again.
        new File(tmp.getRoot(), "A.txt").delete();
        new File(tmp.getRoot(), "docs/c.pdf").delete();
        assertEquals(expected, printed(print()));
        assertEquals(0, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());

        go(dbox::onBackPressed, "Dropbox");
        row(2).performClick();
        // b.txt was never downloaded and is now gone, so nothing starts and a connection-error
        // toast appears.
        new File(tmp.getRoot(), "b.txt").delete();
        assertNull(print());
        assertEquals(dbox.getString(R.string.job_details_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameNamesInTwoFoldersPrintAsTwoFiles() throws Exception {
        // A 5-byte docs/b.txt sits beside the 2048-byte root b.txt, which is row 3. The two print
        // as separate files with their own sizes.
        file("docs/b.txt", 5);
        login();
        row(3).performClick();
        open(0, "Dropbox/docs");
        row(1).performClick();
        List<File> files = printed(print());
        assertEquals(2048, files.get(0).length());
        assertEquals(5, files.get(1).length());
    }
}
