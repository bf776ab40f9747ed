/*
 * Creates a contact group off the UI thread and shows a toast if the core reports failure. The
 * core call runs in the background, and its handle is checked afterwards on the UI thread.
 */
package ru.ralnerel.reborn.util.tasks;

import android.os.AsyncTask;

import ru.ralnerel.R;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.util.ToastHelper;

public class CreateGroupTask extends AsyncTask<String, Void, Integer> {

    // NB: Should be executed on UI thread
    public static void createAndExecute(String groupName) {
        CreateGroupTask task = new CreateGroupTask();
        task.execute(groupName);
    }

    @Override
    protected Integer doInBackground(String... args) {
        // Only the first argument is used.
        String groupName = args[0];
        // A returned handle of 0 means the group was not created.
        int handle = QipRebornApplication.getQipCore().createGroup(groupName);
        return handle;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // This runs on the UI thread, where the toast can be shown.
        if (result == 0) {
            ToastHelper.showLong(R.string.rb_error_group_not_created);
        }

    }
}
