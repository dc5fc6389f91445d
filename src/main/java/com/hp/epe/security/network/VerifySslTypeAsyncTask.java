/*
 * Probes a server over http and https at the same time from an Android background task and reports
 * one SslType to the calling activity. onPreExecute shows the progress dialog. doInBackground runs
 * two VerifySslCallable jobs on a private thread pool and polls their futures, and onPostExecute
 * passes the result to the activity and dismisses the dialog. The activity is held weakly, so
 * nothing is reported once it is gone.
 */
package com.hp.epe.security.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.Log;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Class to run the verifyCallable to find out if
 * the server is accessible by http and https
 * protocols
 *
 */
public class VerifySslTypeAsyncTask<SslConsultantActivity extends Activity & SslConsultant> extends AsyncTask<String, Void, SslType> {

    private ProgressDialog mProgressDialog;
    private WeakReference<SslConsultantActivity> mActivity;
    URL mServerUrl;

    public VerifySslTypeAsyncTask(SslConsultantActivity activity, ProgressDialog progressDialog) {
        this.mActivity = new WeakReference<SslConsultantActivity>(activity);
        this.mProgressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        Log.d(Constants.LOG_TAG, "VerifySslTypeAsyncTask:onPreExecute ");
        Activity activity = mActivity.get();
        if (activity != null && mProgressDialog != null &&
                !mProgressDialog.isShowing() && !activity.isFinishing()) {
            mProgressDialog.show();
        }
    }

    @Override
    protected SslType doInBackground(String... strings) {
        // Stays could_not_connect unless an https result or an http success arrives, and is also
        // returned on a URL or future error.
        SslType sslType = SslType.could_not_connect;
        try {
            mServerUrl = new URL(strings[0]);
            int port = mServerUrl.getPort();

            URL http = new URL("http", mServerUrl.getHost(), port!=-1?port:80, mServerUrl.getFile());
            URL https = new URL("https", mServerUrl.getHost(), port!=-1?port:443, mServerUrl.getFile());

            List<Callable<SslType>> tasks = new ArrayList<Callable<SslType>>(2);
            tasks.add(new VerifySslCallable(http));
            tasks.add(new VerifySslCallable(https));

            // A cached pool starts a thread for each submitted job, so the two probes run
            // concurrently.
            ExecutorService executorService = Executors.newCachedThreadPool(createCustomThreadFactory());

            List<Future<SslType>> results = new ArrayList<Future<SslType>>(2);

            for(Callable<SslType> task : tasks) {
                Future<SslType> result = executorService.submit(task);
                results.add(result);
            }

            List<Future<SslType>> done = new ArrayList<Future<SslType>>(2);

            // Polls the futures until each has finished; f.get() does not block here because only
            // done futures are read.
            while (!results.isEmpty()) {
                for (Future<SslType> f : results) {
                    if (f.isDone() && !f.isCancelled()) {
                        SslType result = f.get();
                        Log.d(Constants.LOG_TAG, "Task returned with result: " + result);
                        // Any https result returns at once, even a failing one, because it shows
                        // that https answered. http is only kept as a fallback, and
                        // could_not_connect or unknown is ignored. For example, an http success
                        // followed by https_self_signed returns https_self_signed.
                        switch (result) {
                            case https_certificate_invalid:
                            case https_hostname_does_not_match:
                            case https_self_signed:
                            case https_trusted:
                            {
                                //cancel any further task in progress
                                executorService.shutdown();
                                return result;
                            }

                            case could_not_connect:
                            case unknown:
                                break;

                            case http: {
                                //report to user if no https is found
                                sslType = result;
                                break;
                            }
                        }
                        done.add(f);
                    }
                }
                //now lets remove those specific tasks that are finished and see if there is something else to do
                results.removeAll(done);
                done.clear();
            }
            executorService.shutdown();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return sslType;
    }

    @Override
    protected void onPostExecute(final SslType sslType) {
        Log.d(Constants.LOG_TAG, new StringBuilder("VerifySslTypeAsyncTask:onPostExecute ssltype=")
                .append(sslType).toString());
        // The dialog is dismissed only when the activity is still reachable, after it has been
        // given the result.
        SslConsultantActivity activity = mActivity.get();
        if (activity != null) {
            activity.onPostSslVerification(sslType);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Every thread from this factory is created in its own new ThreadGroup, so two probes mean two
     * groups with the same name.
     */
    private ThreadFactory createCustomThreadFactory() {
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                ThreadGroup sslVerifierGroup = new ThreadGroup("SslVerifierGroup");
                Thread t = new Thread(sslVerifierGroup, r, "SslVerifierThread");
                return t;
            }
        };
        return threadFactory;
    }
}
