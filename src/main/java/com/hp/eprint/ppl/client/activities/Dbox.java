/*
 * Lets a user sign in to Dropbox, browse folders, pick files and download them into the app cache
 * before handing them on to printer search. onCreate builds an auth session, loading any saved
 * access token from private preferences, and shows the login screen. The login button starts
 * OAuth2 and sets a saved "logged" flag; onResume finishes authentication only when the session
 * reports success and that flag is set, then lists the current path. downloadTree fetches folder
 * metadata on a background task and feeds TreeAdapter, whose row taps either open folders or
 * toggle files in mSelectedDboxObjects, the selection that updateUI sums up in the bottom bar.
 * Tapping the print bar runs DownloadFilesTask, and on success moveOn wraps each file as
 * PrintableData and starts DirectorySearch with the new context id.
 */
package com.hp.eprint.ppl.client.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AppKeyPair;
import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.activities.directory.DirectorySearch;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.data.application.PrintableData;
import com.hp.eprint.ppl.client.data.application.PrintableDataContext;
import com.hp.eprint.ppl.client.dbox.DboxObject;
import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.FileSystemTools;
import com.hp.eprint.ppl.client.util.Log;
import com.hp.eprint.ppl.client.util.UserMessage;
import com.hp.eprint.ppl.client.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Two screens share one ViewFlipper, SCREEN_LOGIN and SCREEN_LIST, and which one is showing
 * decides how the menu, back and home buttons behave.
 */
public class Dbox extends ActivityBase {

    /**
     * One private preferences file holds both the access token and the login flag, so clearKeys
     * removes both at once.
     */
    private static final String ACCOUNT_PREFS_NAME = "dbox_prefs";
    private static final String ACCESS_SECRET_NAME = "DBOX_ACCESS_SECRET";
    /**
     * Set to true when the login button starts authentication; onResume completes auth only while
     * it is true, so a resume after logout does not list files.
     */
    private static final String LOCAL_LOGIN = "LOCAL_LOGIN";
    private static final int SCREEN_LOGIN = 0;
    private static final int SCREEN_LIST = 1;
    private LinearLayout mPrintlayout_container;
    private TextView mPrintlayout_typeoffile;
    private TextView mPrintlayout_numberoffiles;
    private LinearLayout mDbox_no_files;
    private TextView mPrintlayout_sizeoffiles;
    private LinearLayout mPrintlayout_printcontainer;
    /**
     * Folder currently listed; downloadTree changes it only after a listing succeeds, so a failed
     * navigation leaves the previous folder as current.
     */
    private String mCurrentPath = ROOT_DIR;
    private TextView mDbox_path;
    private ImageView mPlugins_login_logo;
    private TextView mPlugins_login_text;
    private TextView mPlugins_login_text2;
    /**
     * Indeterminate spinner for folder listings; downloadTree replaces its cancel listener on
     * every call.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Horizontal bar for file downloads, built anew in each DownloadFilesTask.onPreExecute with
     * the byte total of the files still to fetch as its maximum.
     */
    private static ProgressDialog mProgressDialogBar;
    private static final String ROOT_DIR = "/";
    /**
     * Created on the UI thread; blinkBottomBar uses it to restore the bar background after a
     * delay.
     */
    private Handler mHandler = new Handler();
    private TextView mSubmit;
    private ViewFlipper mFlipper;
    private ListView mList;
    private Activity mActivity;
    private Context mContext;
    /**
     * Files picked across every folder visited; it survives navigation and is emptied only by
     * clearSelection and logOut. An entry gets its local File once downloaded, so later downloads
     * skip it.
     */
    private ArrayList<DboxObject> mSelectedDboxObjects;
    /**
     * Kept so the progress bar's cancel listener can reach the running task.
     */
    private DownloadFilesTask mDownloadFilesTask;

    /**
     * Dropbox client whose session carries the OAuth2 token used by the metadata and getFile
     * calls.
     */
    DropboxAPI<AndroidAuthSession> mApi;

    public Dbox() {
        super(R.layout.dbox, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both hold the activity so the inner tasks and adapter can use it as a Context.
        mActivity = this;
        mContext = this;
        // Cancelable so the user can abort a listing; the cancel handler is the one set in
        // downloadTree.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getText(R.string.loading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(true);
        mPlugins_login_logo = (ImageView)findViewById(R.id.plugins_login_logo);
        mPlugins_login_text = (TextView)findViewById( R.id.plugins_login_text);
        mPlugins_login_text2 = (TextView)findViewById( R.id.plugins_login_text2);
        mPlugins_login_logo.setImageDrawable(getResources().getDrawable(R.drawable.dropbox_logo));
        mPlugins_login_text.setText(getResources().getText(R.string.connect_dropbox));
        mPlugins_login_text2.setText(getResources().getText(R.string.hp_not_remove_files));
        // We create a new AuthSession so that we can use the Dropbox API.
        AndroidAuthSession session = buildSession();
        mApi = new DropboxAPI<AndroidAuthSession>(session);
        mSelectedDboxObjects = new ArrayList<DboxObject>();
        // If no activity handles the auth callback scheme this calls finish(), but the rest of
        // onCreate still runs.
        checkAppKeySetup();
        mSubmit = (TextView)findViewById( R.id.plugins_login_button);
        mFlipper = (ViewFlipper)findViewById(R.id.dbox_viewFlipper);
        mList = (ListView)findViewById( R.id.dbox_list);
        mPrintlayout_container = (LinearLayout)findViewById(R.id.printlayout_container);
        mPrintlayout_numberoffiles = (TextView)findViewById(R.id.printlayout_numberoffiles);
        mPrintlayout_sizeoffiles= (TextView)findViewById(R.id.printlayout_sizeoffiles);
        mPrintlayout_printcontainer = (LinearLayout)findViewById(R.id.printlayout_printcontainer);
        mDbox_path = (TextView)findViewById(R.id.dbox_path);
        mDbox_no_files = (LinearLayout)findViewById( R.id.plugins_empty_folder);
        mPrintlayout_typeoffile = (TextView)findViewById(R.id.printlayout_typeoffile);
        // Starts on the login screen even when a token was loaded; the list appears only after a
        // listing succeeds.
        mFlipper.setDisplayedChild(SCREEN_LOGIN);
        mPrintlayout_container.setEnabled(false);
        mSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Start the remote authentication
                mApi.getSession().startOAuth2Authentication(Dbox.this);
                // The flag is written before the auth screen returns, so the next onResume knows
                // it follows a login attempt.
                setLogged(true);
            }

        });
        mPrintlayout_printcontainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Downloads any selected files not yet in the cache, then goes on to printer
                // search if all succeed.
                downloadFiles();
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AndroidAuthSession session = mApi.getSession();
        // Completes the authentication started from the login button.
        if (session.authenticationSuccessful() && isLogged()) {
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();
                // Store it locally in our app for later use
                storeAuth(session);
                // Lists the folder last shown, which is the root on first login and after logOut.
                downloadTree(mCurrentPath);
            } catch (IllegalStateException e) {
                // On failure the login screen stays up and the logged flag stays true.
                showToast("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
                Log.e(Constants.LOG_TAG, "Error authenticating" + e.getMessage() );
            }
        }
    }
 
    /**
     * commit() writes synchronously, so the flag is saved before the auth screen takes over.
     */
    public void setLogged(boolean login)
    {
        Log.d(Constants.LOG_TAG, "dbox::setLogged " );
        SharedPreferences prefs = this.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(LOCAL_LOGIN, login);
        edit.commit();
    }
    
    /**
     * Returns false when the flag was never written or after clearKeys wiped the file.
     */
    public boolean isLogged()
    {
        SharedPreferences prefs = this.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        boolean logged = prefs.getBoolean(LOCAL_LOGIN, false);
        Log.d(Constants.LOG_TAG, "dbox::isLogged: " + logged );
        return logged;
    }

    /**
     * On the login screen this leaves at once; on the list screen it first asks for confirmation
     * if any files are selected, since leaving drops the selection held here.
     */
    @Override
    public void onClickHomeButton() {
        if(mFlipper.getDisplayedChild() == SCREEN_LOGIN)
        {
            finish();
        }
        else
        {
            if(mSelectedDboxObjects!=null && mSelectedDboxObjects.size()>0)
            {
                new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE)
                {

                    @Override
                    public void onClickOK()
                    {
                        finish();
                    }

                };
            }else
            {
                finish();
            }
        }
    }

    /**
     * A new task each time, because an AsyncTask instance can run only once.
     */
    private void downloadFiles()
    {
        mDownloadFilesTask = new DownloadFilesTask();
        mDownloadFilesTask.execute();
    }

    /**
     * Runs on the UI thread after every selected file has a local File, builds one PrintableData
     * per file in selection order with its thumbnail, and passes the registered context to
     * DirectorySearch by id.
     */
    private void moveOn()
    {
        /**
         * create printable data list
         */
        ArrayList<PrintableData > printableDataList = new ArrayList<PrintableData>();
        PrintableDataContext printableDataContext = ApplicationData.getInstance().createPrintableDataContext();
        for (DboxObject toAdd : mSelectedDboxObjects)
        {
            PrintableData data = new PrintableData(toAdd.getFile());
            data.genThumbnail();
            printableDataList.add(data);
        }

        printableDataContext.setPrintableDataList(printableDataList);

        Intent myIntent = new Intent();
        myIntent.setClass(getApplicationContext(), DirectorySearch.class);
        myIntent.putExtra("ePrint_PrintableDataContextId", printableDataContext.getId());
        startActivity(myIntent);
    }

    /**
     * Clears the selection and path first, then drops the login flag so onResume will not list
     * again, unlinks the session, wipes the saved keys and shows the login screen.
     */
    private void logOut() {
        // Remove credentials from the session
        Log.d(Constants.LOG_TAG, "dbox::logOut " );
        if(mSelectedDboxObjects!=null) 
        {
            mSelectedDboxObjects.clear();
        }
        mCurrentPath = ROOT_DIR;
        setLogged(false);
        mApi.getSession().unlink();
        // Clear our stored keys
        clearKeys();
        mFlipper.setDisplayedChild(SCREEN_LOGIN);
    }

    /**
     * Builds a view intent with the "db-" scheme for the app key and asks the package manager
     * whether any activity can handle it; with none, the auth redirect could not come back to this
     * app, so it shows a message and finishes.
     */
    private void checkAppKeySetup() {
        // Check to make sure that we have a valid app key
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        String scheme = "db-" + "YOUR_APP_KEY";
        String uri = scheme + "://" + 1 + "/test";
        testIntent.setData(Uri.parse(uri));
        PackageManager pm = getPackageManager();
        if (pm.queryIntentActivities(testIntent, 0).isEmpty()) {
            showToast("URL scheme in your app's " +
                    "manifest is not set up correctly. You should have a " +
                    "com.dropbox.client2.android.AuthActivity with the " +
                    "scheme: " + scheme);
            finish();
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
    }

    /**
     * Loads the stored OAuth 2 access token, if any, into the session.
     */
    private void loadAuth(AndroidAuthSession session) {
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(ACCESS_SECRET_NAME, null);
        // An empty stored token is treated like a missing one and leaves the session without a
        // token, so the user must log in.
        if ((key == null) || (key.length() == 0)) {
            Log.d(Constants.LOG_TAG, "Dbox:loadAuth THERE IS NO AUTH TO LOAD");
        } else {
            session.setOAuth2AccessToken(key);
        }
    }

    /**
     * When the session has no token nothing is written, and any earlier stored token stays.
     */
    private void storeAuth(AndroidAuthSession session) {
        // Store the OAuth 2 access token, if there is one.
        String key = session.getOAuth2AccessToken();
        if (key != null) {
            SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ACCESS_SECRET_NAME, key);
            edit.commit();
        }
    }

    /**
     * Clears every key in the file, the login flag as well as the token.
     */
    private void clearKeys() {
        Log.d(Constants.LOG_TAG, "dbox::clearKeys " );
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }


    /**
     * Loading the stored token here means a returning user's session already holds it when mApi is
     * built.
     */
    private AndroidAuthSession buildSession() {
        Log.d(Constants.LOG_TAG, "dbox::buildSession " );
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        loadAuth(session);
        return session;
    }

    /**
     * Switches to the list screen even for an empty folder, showing the empty-folder view in place
     * of the list; each listing gets a fresh TreeAdapter over its own objects.
     */
    private void updateList(ArrayList<DboxObject> objects) 
    {
        // Set the path tittle
        updateTitlePath();
        mFlipper.setDisplayedChild(SCREEN_LIST);
        if(objects.size() > 0)
        {
            mDbox_no_files.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            TreeAdapter ad = new TreeAdapter(objects);
            mList.setAdapter(ad);
        }
        else
        {
            mList.setVisibility(View.GONE);
            mDbox_no_files.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first "/" is replaced: "/" gives "Dropbox" and "/Docs/Reports" gives
     * "DropboxDocs/Reports", which Util.getShortPath then shortens for display.
     */
    private void updateTitlePath()
    {
        StringBuilder path = new StringBuilder( mCurrentPath.replaceFirst(ROOT_DIR, "Dropbox"));
        mDbox_path.setText(Util.getShortPath( path.toString(), mActivity));
    }

    /**
     * Tap feedback: sets a flat background color at once, then restores the selector drawable 100
     * ms later through mHandler.
     */
    private void blinkBottomBar()
    {
        final Runnable highlighterRunner = new Runnable() {
            public void run()
            {
                mPrintlayout_container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dashboardbottom_selector));
            }
        };
        mPrintlayout_container.setBackgroundColor(Color.parseColor("#41474A"));
        mHandler.removeCallbacks(highlighterRunner);
        mHandler.postDelayed(highlighterRunner, 100);
    }

    /**
     * Shows the count and byte total of the selection. Two files of 1000 and 500 bytes show "2"
     * and Util.formatSize(1500). The print bar is enabled only with at least one file, and the
     * singular label is used only for exactly one, so zero gets the plural one.
     */
    private void updateUI()
    {
        if(mSelectedDboxObjects!= null)
        {
            mPrintlayout_numberoffiles.setText(Integer.toString(mSelectedDboxObjects.size()));
            // A long sum, so totals past the int range still add up.
            long total_size = 0;
            for(DboxObject pd : mSelectedDboxObjects)
            {
                total_size += pd.getBytes();
            }
            mPrintlayout_sizeoffiles.setText( Util.formatSize(total_size));

            if(mSelectedDboxObjects.size()>0)
            {
                mPrintlayout_printcontainer.setEnabled(true);
            }
            else
            {
                mPrintlayout_printcontainer.setEnabled(false);
            }
            if(mSelectedDboxObjects.size()==1)
            {
                mPrintlayout_typeoffile.setText(getResources().getString( R.string.dashboard_icon_filebrowser));
            }
            else
            {
                mPrintlayout_typeoffile.setText(getResources().getString( R.string.main_button_files));
            }
        }else
        {
            Log.e(Constants.LOG_TAG, "dbox::updateNumberOfFiles selected objects is null"  );
        }
    }
    /**
     * Returns false on the login screen so no menu shows there; on the list screen the
     * clear-selection item is enabled only while something is selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        if(mFlipper.getDisplayedChild() == SCREEN_LIST)
        {
            if ((mSelectedDboxObjects!= null) && (!mSelectedDboxObjects.isEmpty()))
            {
                menu.findItem(R.id.plugins_menu_clearselection).setEnabled(true);
            }
            else
            {
                menu.findItem(R.id.plugins_menu_clearselection).setEnabled(false);
            }
        }
        return mFlipper.getDisplayedChild() == SCREEN_LIST;
    }

    /**
     * Inflates the menu only if the list screen is showing at call time; otherwise it returns
     * false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if(mFlipper.getDisplayedChild() == SCREEN_LOGIN)
        {
            return false;
        }else
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.plugins_botton_menu, menu);
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.plugins_menu_disconnect:
            logOut();
            return true;
        case R.id.plugins_menu_clearselection:
            clearSelection();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * The current folder's rows are separate objects from those in the selection, matched only by
     * path when listed, so both sets are unflagged before updateUI resets the bottom bar.
     */
    public void clearSelection()
    {
        if(mSelectedDboxObjects!= null)
        {
            for(DboxObject pd : mSelectedDboxObjects)
            {
                pd.setIsSelected(false);
            }
            mSelectedDboxObjects.clear();
        }
        if(mList != null && mList.getAdapter() != null)
        {
            TreeAdapter ad = (TreeAdapter)mList.getAdapter();
            ad.clearSelection();
        }
        updateUI();
    }

    /**
     * Fetches the metadata of path in the background. On success it makes path current and shows
     * its entries; on failure it shows the error and returns to the login screen. Cancelling the
     * spinner cancels the task.
     */
    private void downloadTree(final String path)
    {
        final AsyncTask<Void, Void, Boolean> t = new AsyncTask<Void, Void, Boolean>()
        {
            ArrayList<DboxObject> mFiles;
            String mErrorMsg;

            @Override
            protected void onPreExecute()
            {
                lockScreen();
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    // Get the metadata for a directory
                    DropboxAPI.Entry existingEntrys = mApi.metadata(path, 1000, null, true, null);
                    // Succeeds only for a folder with a non-null contents list; an empty list
                    // gives an empty mFiles, which updateList shows as the empty-folder view.
                    if ( existingEntrys.isDir && existingEntrys.contents != null )
                    {
                        // Two passes over the same contents put folders before files, each group
                        // keeping the server's order.
                        mFiles = new ArrayList<DboxObject>();
                        for ( DropboxAPI.Entry childEntry : existingEntrys.contents )
                        {
                            // Directories go first
                            if (childEntry.isDir)
                            {
                                mFiles.add(new DboxObject(childEntry.bytes, false, childEntry.isDir, childEntry.path));
                            }
                        }
                        // Then the files, marking those already selected
                        for ( DropboxAPI.Entry childEntry : existingEntrys.contents )
                        {
                            if (!childEntry.isDir)
                            {
                                DboxObject toAdd = new DboxObject(childEntry.bytes, false, childEntry.isDir, childEntry.path);
                                // Each listing makes new objects, so checkboxes are restored by
                                // matching paths without regard to case: selected "/Docs/a.pdf"
                                // marks the entry "/docs/A.pdf".
                                for(DboxObject selected : mSelectedDboxObjects)
                                {
                                    if(selected.getPath().equalsIgnoreCase(toAdd.getPath()))
                                    {
                                        toAdd.setIsSelected(true);
                                    }
                                }
                                mFiles.add(toAdd);
                            }
                        }
                        return true;
                    }
                    else
                    {
                        mErrorMsg= "File or empty directory";
                        return false;
                    }
                }
                catch (DropboxUnlinkedException e)
                {
                }
                catch (DropboxPartialFileException e)
                {
                    mErrorMsg= "Download canceled";
                }
                catch (DropboxServerException e)
                {
                    // Server-side exception; no status gets special handling here.
                    if (e.error == DropboxServerException._304_NOT_MODIFIED)
                    {
                        // Not modified
                    }
                    else if (e.error == DropboxServerException._401_UNAUTHORIZED)
                    {
                        // Unauthorized
                    }
                    else if (e.error == DropboxServerException._403_FORBIDDEN)
                    {
                        // Not allowed to access this
                    }
                    else if (e.error == DropboxServerException._404_NOT_FOUND)
                    {
                        // Path not found
                    }
                    else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE)
                    {
                        // Too many entries to return
                    }
                    else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA)
                    {
                        // Unsupported media
                    }
                    // Prefers the server's message meant for the user and falls back to the raw
                    // error text.
                    mErrorMsg= e.body.userError;
                    if ( mErrorMsg == null )
                    {
                        mErrorMsg= e.body.error;
                    }
                }
                catch (DropboxIOException e)
                {
                    mErrorMsg= "Network error.  Try again.";
                }
                catch (DropboxParseException e)
                {
                    mErrorMsg= "Dropbox error.  Try again.";
                }
                catch (DropboxException e)
                {
                    // Unknown error
                    mErrorMsg= "Unknown error.  Try again.";
                }
                // Each caught exception ends up here and reports failure, with mErrorMsg as set by
                // its handler.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                unlockScreen();
                if ( result )
                {
                    mProgressDialog.dismiss();
                    // The path becomes current only after a successful listing, so back navigation
                    // and row taps build on a folder that actually listed.
                    mCurrentPath= path;
                    updateList(mFiles);
                    updateUI();
                }
                else
                {
                    showToast(mErrorMsg);
                    mProgressDialog.dismiss();
                    // A failed listing leaves the list and goes back to the login screen, with
                    // mCurrentPath unchanged.
                    mFlipper.setDisplayedChild(SCREEN_LOGIN);
                }
            }
        };
        // Replaced on every call, so cancelling affects only the latest listing. A cancelled
        // AsyncTask skips onPostExecute, so this handler unlocks the screen itself, and
        // cancel(true) also interrupts the worker thread.
        mProgressDialog.setOnCancelListener( new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog)
            {
                t.cancel(true);
                Toast toast = Toast.makeText(getApplicationContext(), R.string.job_details_error_cancelled, Toast.LENGTH_SHORT);
                toast.show();
                unlockScreen();
            }
        });

        // Shown before execute so the spinner is already up when onPreExecute locks the screen.
        mProgressDialog.show();
        t.execute();
    }

    /**
     * On the list screen, back at the root acts like the home button; elsewhere it lists the
     * parent from Util.getParentDirectory, and mCurrentPath changes only if that listing succeeds.
     */
    @Override
    public void onBackPressed()
    {
        if(mFlipper.getDisplayedChild() == SCREEN_LOGIN)
        {
            super.onBackPressed();
        }
        else
        {
            // Goes up if not on root
            if(mCurrentPath.equalsIgnoreCase(ROOT_DIR))
            {
                onClickHomeButton();
            }
            else
            {
                String path = Util.getParentDirectory(mCurrentPath);
                downloadTree(path);
            }
        }
    }

    /**
     * Shows one listing. Rows hold the objects built by downloadTree: a folder row opens that
     * folder, and a file row toggles the file in the activity's selection.
     */
    class TreeAdapter extends BaseAdapter
    {
        private ArrayList<DboxObject> mFiles;
        private LayoutInflater  mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public TreeAdapter(ArrayList<DboxObject> files)
        {
            mFiles = files;
        }

        /**
         * Unflags only this listing's rows and redraws them; the activity's selection list is
         * emptied by the caller.
         */
        public void clearSelection()
        {
            for(DboxObject pd : mFiles)
            {
                pd.setIsSelected(false);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mFiles.size();
        }

        /**
         * The position is used as the id, so ids are not stable across listings.
         */
        @Override
        public long getItemId(int index)
        {
            return index;
        }

        @Override
        public Object getItem(int index)
        {
            return mFiles.get(index);
        }

        /**
         * Reuses convertView through the ViewHolder tag. Both branches set every visibility and
         * color because a recycled view may last have shown the other kind of row.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent)
        {
            final DboxObject dboxObject;
            
            final ViewHolder holder;

            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.filebrowser_listelement, null);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById( R.id.filebrowser_element_filename);
                holder.size =(TextView) convertView.findViewById( R.id.filebrowser_element_filesize);
                holder.path = (TextView)convertView.findViewById( R.id.filebrowser_element_filepath);
                holder.selected = (TextView)convertView.findViewById( R.id.filebrowser_element_selected);
                holder.image = (ImageView)convertView.findViewById( R.id.filebrowser_editimage);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.filebrowser_element_checkbox);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            dboxObject = mFiles.get(index);
            
            if (dboxObject.isDir())
            {
                holder.checkBox.setVisibility(View.GONE);
                holder.size.setVisibility(View.GONE);
                holder.name.setTextColor(getResources().getColor(R.color.thumbnailgrey));
                holder.image.setImageResource(R.drawable.icon_email_folder);
                int amount=0;
                for(DboxObject pdc: mSelectedDboxObjects)
                {
                    // Counts selected files whose path starts with this folder's path and a slash,
                    // so files in nested subfolders count too. For folder "/A", "/A/x.pdf" and
                    // "/A/B/y.pdf" give 2, and "/AB/z.pdf" does not count.
                    if(pdc.getPath().startsWith(dboxObject.getPath() + "/"))
                    {
                        amount++;
                    }
                }
                if(amount>0)
                {
                    holder.selected.setVisibility(View.VISIBLE);
                    holder.selected.setText(Integer.toString(amount));
                }
                else
                {
                    holder.selected.setVisibility(View.GONE);
                }
            }
            else
            {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.size.setVisibility(View.VISIBLE);
                holder.name.setTextColor(getResources().getColor(R.color.black));
                holder.size.setText(dboxObject.getSize());
                holder.checkBox.setChecked(dboxObject.isIsSelected());
                holder.image.setImageResource(FileSystemTools.getFileIcon( dboxObject.getName()));
                holder.selected.setVisibility(View.GONE);
            }
            holder.path.setVisibility(View.GONE);
            holder.name.setText(dboxObject.getName());


            // A new listener on every bind captures this row's object and holder, replacing
            // whatever a recycled view carried.
            convertView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (dboxObject.isDir())
                    {
                    	// The child path is the current path plus the name: with mCurrentPath
                    	// "/Docs" and name "Reports" it lists "/Docs/Reports".
                    	String ruta = mCurrentPath +"/"+ dboxObject.getName();
                    	downloadTree(ruta);
                    }
                    else
                    {
                        // The checkbox state before the toggle decides whether the file is removed
                        // from the selection or added to it.
                        boolean checked= holder.checkBox.isChecked();
                        holder.checkBox.setChecked(!checked);
                        dboxObject.setIsSelected(!checked);
                        if(checked)
                        {
                            // Matches by path without regard to case, since the selected instance
                            // may come from an earlier listing; the break right after remove keeps
                            // the for-each from going on over a changed list.
                            for(DboxObject tmp : mSelectedDboxObjects)
                            {
                                if(tmp.getPath().equalsIgnoreCase(dboxObject.getPath()))
                                {
                                	mSelectedDboxObjects.remove(tmp);
                                	break;
                                }
                            }
                        }
                        else
                        {
                        	mSelectedDboxObjects.add(dboxObject);
                        }
                    }
                    // Runs for folder taps too, so every tap blinks the bar and refreshes the
                    // totals.
                    blinkBottomBar();
                    updateUI();
                }

            });
            return convertView;
        }

        /**
         * Caches a row's child views so getView finds them once per inflated row.
         */
        private class ViewHolder
        {
            public TextView   name;
            public TextView   size;
            public TextView   path;
            public CheckBox   checkBox;
            public TextView   selected;
            public ImageView   image;
        }
    }

    /**
     * Downloads each selected file that has no local File yet into the cache directory, with
     * progress counted in bytes across all files, and goes on to moveOn only if every download
     * succeeds.
     */
    private class DownloadFilesTask extends AsyncTask<Void, Integer,Boolean>
    {
        /**
         * The stream now being written, kept as a field so onCancelled can close it.
         */
        FileOutputStream mFos = null;

        @Override
        protected void onPreExecute()
        {
            mProgressDialogBar = new ProgressDialog(mContext);
            mProgressDialogBar.setMessage(getText(R.string.downloading_files));
            mProgressDialogBar.setCancelable(true);
            mProgressDialogBar.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface arg0)
                {
                    if(mDownloadFilesTask != null)
                    {
                        // cancel(false) does not interrupt; the loop checks isCancelled only after
                        // the current file finishes, so that file is still fetched.
                        mDownloadFilesTask.cancel(false);
                    }
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.job_details_error_cancelled, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            mProgressDialogBar.setIndeterminate(false);
            mProgressDialogBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Total bytes of the files that are not downloaded yet
            int total = 0;
            for (DboxObject toAdd : mSelectedDboxObjects)
            {
                if(toAdd.getFile() == null)
                {
                    // Files that already have a local File are left out: with 2000 and 3000 bytes
                    // still to fetch and one 500-byte file done, the maximum is 5000.
                    total += (int) toAdd.getBytes() ;
                }
            }
            mProgressDialogBar.setMax(total);
            mProgressDialogBar.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // Bytes of the files finished in this run, passed to each PListener as its base so
                // the bar keeps rising across files.
                int progress = 0;
                
                for (DboxObject toAdd : mSelectedDboxObjects)
                {
                    if(toAdd.getFile() == null)
                    {
                        String root = mContext.getCacheDir().getAbsolutePath();
                        // Under its Dropbox path, so same-named files of two folders stay apart
                        String dst = root + toAdd.getPath();
                        Log.d(Constants.LOG_TAG, "dbox.downloadImages().new AsyncTask() {...}::doInBackground " + dst );
                        // The Dropbox path may hold folders: "/Docs/a.pdf" is written to the cache
                        // directory plus "/Docs/a.pdf", so the "Docs" folder is created first.
                        new File(dst).getParentFile().mkdirs();
                        mFos = new FileOutputStream(dst);
                        try
                        {
                            mApi.getFile(toAdd.getPath(), null, mFos, new PListener(progress));
                        }
                        finally
                        {
                            // The stream is closed even when getFile throws; the exception then
                            // reaches the outer catch.
                            mFos.close();
                        }
                        // After a cancel the file just fetched is not attached, so a later run
                        // fetches it again.
                        if(isCancelled())
                        {
                            return false;
                        }else
                        {
                            // Attaching the File marks this entry done, so a retry after a failure
                            // skips it, and moveOn reads it later.
                            toAdd.setFile( new File( dst ) );
                            progress += (int) toAdd.getBytes();
                            mProgressDialogBar.setProgress(progress);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure ends the loop; files finished before it keep their File, so the next
                // run fetches only the rest.
                try
                {
                    Log.e(Constants.LOG_TAG, "dbox.downloadImages().new AsyncTask() {...}::doInBackground " +e.getMessage());
                    return false;
                }
                catch (Exception e2)
                {
                    Log.e(Constants.LOG_TAG, "dbox.downloadImages().new AsyncTask() {...}::doInBackground " + e2.getMessage());
                    return false;
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread in place of onPostExecute after a cancel, and closes the stream if
         * one is still held.
         */
        @Override
        protected void onCancelled()
        {
            try
            {
                if(mFos != null)
                {
                    mFos.close();
                    mFos = null;
                }
            }
            catch (IOException e)
            {
                Log.e(Constants.LOG_TAG, "Dbox.DownloadFilesTask:onCancelled "+e.getMessage());
            }
        }

        /**
         * Dismisses the bar; true goes on to printer search, and false shows a connection error
         * with the selection kept for a retry.
         */
        @Override
        protected void onPostExecute(Boolean confirm)
        {
            Log.d(Constants.LOG_TAG, "dbox.downloadImages().new AsyncTask() {...}::onPostExecute foi" );
            mProgressDialogBar.dismiss();
            if(confirm)
            {
                moveOn();
            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.job_details_connection_error, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        /**
         * Reports the base bytes plus the current file's bytes: a base of 5000 with 1200 bytes
         * received sets the bar to 6200.
         */
        class PListener extends ProgressListener
        {
            int mBaseAmmount;
            public PListener(int baseAmmount)
            {
                mBaseAmmount = baseAmmount;
            }

            @Override
            public void onProgress(long bytes, long total)
            {
                Log.d(Constants.LOG_TAG, "dbox.downloadImages().new AsyncTask() {...}.doInBackground(...).PListener::onProgress "+mBaseAmmount+(int)bytes );
                // Skips updates once the task is cancelled, so the bar stops moving after the user
                // cancels.
                if(!isCancelled())
                {
                    mProgressDialogBar.setProgress(mBaseAmmount+(int)bytes);
                }
            }
        }
    }

}
