/*
 * Shows a list of debug actions, but only when the launching intent's msg and sign extras pass
 * RSA.Verify; otherwise the activity finishes at once. DebugManager holds the actions in a fixed
 * order: its getNames feeds the list adapter, and a tapped position selects the action to run. The
 * actions toggle LogService, copy the app's data directory plus a config dump to external storage,
 * and prompt for a custom host. Static helpers write a text file and clear directory contents, and
 * the export depends on both.
 */
package im.tower.android.debug;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import im.tower.android.CustomToast;
import im.tower.android.H;
import im.tower.android.util.LOG;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class DebugActivity extends ListActivity implements AdapterView.OnItemClickListener {

	public static final String TAG = "DebugActivity";
    private ArrayAdapter<String> mListAdapter;
    private DebugManager mDebugManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // A window feature must be requested before any content is added to the window; calling it
	    // first satisfies that.
	    requestWindowFeature(Window.FEATURE_ACTION_BAR);
	    super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        //verify
        String msg = intent.getStringExtra("msg");
        byte[] sign = intent.getByteArrayExtra("sign");
        // On failed verification no list is built and mDebugManager stays null, so no item clicks
        // can reach it.
        if (!RSA.Verify(msg, sign)) {
            finish();
        } else {
            ListView mlist = this.getListView();
            mDebugManager = new DebugManager();
            // The adapter holds names computed at this moment and does not follow later state
            // changes, so actions that change a label rebuild it.
            mListAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, mDebugManager.getNames());
            mlist.setAdapter(mListAdapter);
            mlist.setOnItemClickListener(this);
        }
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used directly as an index into DebugManager's action list, whose order
        // matches getNames.
        mDebugManager.Debug(position);
    }

    protected interface DebugAction {
        public String getName();
        public void Action();

    }

    private class EnableLogService implements DebugAction {

        /**
         * Cached state used only for the label; Action queries the running services again rather
         * than relying on it.
         */
        private boolean isServiceRunning = false;

        public EnableLogService() {
            if (isServiceRunning(DebugActivity.this, LogService.class.getName())) {
                isServiceRunning = true;
            }
        }

        public void Action() {
            Intent intent = new Intent(DebugActivity.this, LogService.class);
            // Toggles according to the live service list, then updates the cached flag so the
            // rebuilt list shows the opposite label.
            if (!isServiceRunning(DebugActivity.this, LogService.class.getName())) {
                startService(intent);
                Toast.makeText(getBaseContext(), "LogService start", Toast.LENGTH_SHORT).show();
                isServiceRunning = true;
            } else {
                stopService(intent);
                Toast.makeText(getBaseContext(), "LogService stop", Toast.LENGTH_SHORT).show();
                isServiceRunning = false;
            }
            // A fresh adapter is needed because the current one holds the old label; getNames now
            // reads the updated flag.
            mListAdapter = new ArrayAdapter<String>(DebugActivity.this,
                    android.R.layout.simple_list_item_1, mDebugManager.getNames());
            getListView().setAdapter(mListAdapter);
        }

        public String getName() {
            return !isServiceRunning ? "Enable LogService" : "Disable LogService";
        }
    }


    /**
     * Creates the file when absent and writes content into it. FileWriter truncates any existing
     * file first, and every error is only logged, never rethrown.
     */
    public static void writefile(String path, String content)
    {
        BufferedWriter output = null;
        try{
            File f = new File(path);
            if (f.exists()){
                LOG.d(TAG, "file exist");
            }
            else if(f.createNewFile())
                LOG.d(TAG, "createNewFile success");
            else
                LOG.d(TAG, "createNewFile failed");

            output = new BufferedWriter(new FileWriter(f));
            output.write(content);
        }catch(Exception e){
            e.printStackTrace();
            LOG.e(TAG, "writefile " + e.toString());
        }finally {
            // Closing the BufferedWriter is what flushes its buffer, so skipping this would leave
            // the text unwritten.
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class DebugHost implements DebugAction {

        @Override
        public void Action() {

            AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
            final EditText view = new EditText(DebugActivity.this);
            // The current H.getHost value appears only as a hint, so the field starts empty.
            // Submitting it empty passes null to H.setCustomHost; any other text is passed as
            // typed.
            view.setHint(H.getHost());
            builder.setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String host = view.getText().toString();
                            if (TextUtils.isEmpty(host)) {
                                H.setCustomHost(null);
                            } else {
                                H.setCustomHost(host);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
            builder.create().show();
        }

        @Override
        public String getName() {
            return "Change Host";
        }
    }

    private class DebugExportData implements DebugAction {
        @SuppressLint("SdCardPath")
        @Override
        public void Action() {
            Context context = DebugActivity.this.getBaseContext();
            // The source is the app's data directory built from the package name, mirrored into a
            // fixed tower-debug folder on external storage.
            String path_from = "/data/data/" + context.getPackageName() + "/";
            String path_to = "/sdcard/tower-debug/";

            // The config dump is written first, so it already exists when the copy pass walks the
            // data directory.
            dumpH(context.getFilesDir().getPath() + "/tower-config");

            // This empties the destination of earlier exports, but the folder tree stays and
            // anything inside subfolders named log survives.
            delFolder(path_to);

            ArrayList<String> filelist = new ArrayList<String>();
            // path_from is passed twice: once as the folder to walk, and once as the prefix
            // replaced in every copied path.
            copyFileList(filelist, path_from, path_from, path_to);

            CustomToast.showSuccess(DebugActivity.this, "ExportData success! files in " + path_to);
        }

        @Override
        public String getName() {
            return "ExportData";
        }

        /**
         * Writes each config property as key:value, then a blank line, then one labelled line per
         * H call, e.g. hasUser:true.
         */
        private void dumpH(String filepath)
        {
            StringBuilder builder = new StringBuilder();

            Properties c = H.getConfig();
            if(c == null)
                builder.append("getConfig return null\n");
            else {

                Enumeration<?> e = c.keys();
                while(e.hasMoreElements()){
                    // The casts require every key and value in the Properties to be a String; any
                    // other type throws ClassCastException.
                    String k =(String)e.nextElement();
                    String v = (String)c.get(k);
                    builder.append(k).append(":").append(v).append("\n");
                }
            }
            builder.append("\n");
            boolean has = H.hasUser();
            builder.append("hasUser:").append(has).append("\n");
            has = H.hasCurrentTeam();
            builder.append("hasCurrentTeam:").append(has).append("\n");
            has = H.hasCustomHost();
            builder.append("hasCustomHost:").append(has).append("\n");
            builder.append("getHost:").append(H.getHost()).append("\n");
            builder.append("getVersion:").append(H.getVersion()).append("\n");
            builder.append("getAttachmentHost:").append(H.getAttachmentHost()).append("\n");
            builder.append("getOAuthClientAuthCode:").append(H.getOAuthClientAuthCode()).append("\n");

            writefile(filepath,builder.toString());
        }

        /**
         * Recursively mirrors strPath by swapping path_from for path_to in each path, e.g.
         * /data/data/pkg/files/a becomes /sdcard/tower-debug/files/a.
         */
        private void copyFileList(ArrayList<String> filelist, String strPath, String path_from, String path_to)
        {
            File dir = new File(strPath);
            File[] files = dir.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    String f_to = f.getPath();
                    LOG.d(TAG, "copy " + f_to);
                    f_to = f_to.replace(path_from, path_to);
                    LOG.d(TAG, "to " + f_to);
                    File file_to = new File(f_to);
                    // Directories are made with mkdirs before their contents are visited. Files
                    // get an empty target that the channel copy then fills.
                    if(!file_to.exists()) {
                        try {
                            if(f.isDirectory()) {
                                file_to.mkdirs();
                            } else {
                                file_to.createNewFile();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (f.isDirectory()) {
                        copyFileList(filelist, files[i].getPath(), path_from, path_to);
                    } else {
                        // Entries that are neither directories nor regular files are added to
                        // filelist but not copied.
                        if(f.isFile())
                            fileChannelCopy(f, file_to);
                        filelist.add(files[i].getPath());
                    }
                }
            }
        }

        /**
         * Copies with a single transferTo call. Returns true only if no IOException occurred, and
         * returns false if any close fails.
         */
        private boolean fileChannelCopy(File s, File t)
        {
            FileInputStream fi = null;
            FileOutputStream fo = null;
            FileChannel in = null;
            FileChannel out = null;
            boolean copied = false;
            try {
                fi = new FileInputStream(s);
                fo = new FileOutputStream(t);
                in = fi.getChannel();//得到对应的文件通道
                out = fo.getChannel();//得到对应的文件通道
                in.transferTo(0, in.size(), out);//连接两个通道，并且从in通道读取，然后写入out通道
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fi != null)
                        fi.close();
                    if (in != null)
                        in.close();
                    if (fo != null)
                        fo.close();
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return copied;
        }
    }

    private class DebugManager {

        private ArrayList<DebugAction> mDebugActions;

        public DebugManager() {
            mDebugActions = new ArrayList<DebugAction>();
            // Insertion order fixes list positions: 0 toggles the log service, 1 exports data, 2
            // changes the host.
            mDebugActions.add(new EnableLogService());
            mDebugActions.add(new DebugExportData());
            mDebugActions.add(new DebugHost());
        }

        /**
         * Labels are rebuilt on each call, so the log-service entry reflects the current cached
         * state.
         */
        public String[] getNames() {
            if (mDebugActions != null) {
                String[] mStrings = new String[mDebugActions.size()];
                int i = 0;
                for (DebugAction action : mDebugActions) {
                    mStrings[i] = action.getName();
                    i++;
                }
                return mStrings;
            }
            return null;
        }

        public void Debug(int position) {
            // Positions outside the list are ignored.
            if (position >= 0 && position < mDebugActions.size()) {
                mDebugActions.get(position).Action();
            }
        }
    }

    /**
     * Deletes files directly under path and recurses into every subdirectory not named log.
     * Directories themselves are never deleted, since delFolder only calls back here. A missing or
     * non-directory path returns at once.
     */
    public static void delAllFile(String path) {   
        File file = new File(path);   
        if (!file.exists())   
            return;   
        if (!file.isDirectory())   
            return;   
        // list returns null on an I/O error; when entered through delFolder, the resulting
        // exception is caught there.
        String[] tempList = file.list();   
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            }   
            else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {   
              temp.delete();   
            }
            if (temp.isDirectory() && !temp.getName().equals("log")) {   
              delAllFile(path + File.separator + tempList[i]);
              delFolder(path + File.separator + tempList[i]);
            }   
        }   
    }   

    /**
     * Catches anything thrown during deletion, so the export continues even if clearing the
     * destination fails.
     */
    public static void delFolder(String folderPath) {
        try {   
            delAllFile(folderPath);   
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches running services by class name and logs an error line when none matches, which is
     * also the normal result before the first start.
     */
    private boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                isRunning = true;
                LOG.d(TAG, "Service Running");
                break;
            }
        }
        if (!isRunning) {
            LOG.e(TAG, "Service not Running");
        }
        return isRunning;
    }
}
