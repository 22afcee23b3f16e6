/*
 * Shows the kinesiology test selection screen and loads its content from the server. Each onStart
 * runs a MyWaiter init task that posts a Get_Session_Definitions request. The result goes into the
 * shared G.g_SessionResp map, which drives the title, background, first audio and the test list.
 * Picking a row copies its text into the header field, and the run menu passes header and user
 * text to KinesiologyLiveActivity. The help menu swaps in the video view and builds a
 * PlayerManager that reports back through m_msgHandler. The download task saves a file to external
 * storage and opens it in a video viewer.
 */
package com.prirono.bio2.activities.kinesiology;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoUiCatalog;
import com.prirono.bio2.greenhouse.Media_item;
import com.prirono.bio2.greenhouse.PlayerManager;
import com.prirono.bio2.network.MyWaiter;
import com.prirono.bio2.network.WebManager;
import com.prirono.bio2.utils.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class KinesiologyActivity extends AppCompatActivity
{
	/**
	 * Task ids handed to MyWaiter and read back through GetTaskId in mTaskDel: INIT is 0x1020
	 * (4128) and DOWNLOAD is 4129. LR_MAIN_REQ_VIDEO (4134) is instead the request code checked in
	 * onActivityResult.
	 */
	private static final int LR_MAIN_TASK_INIT = 0x1020;
	private static final int LR_MAIN_TASK_DOWNLOAD = LR_MAIN_TASK_INIT + 1;
	private static final int LR_MAIN_REQ_VIDEO = LR_MAIN_TASK_DOWNLOAD + 5;
	private static final String Download_ID = "DOWNLOAD_ID";

	private ProgressDialog mDlg;
	private String mTestItems[];
	private ImageView mImgBg;
	private TextView mLblTitle;
	private EditText mEdtHeader;
	private EditText mEdtUsrTxt;
	private ListView mListView;
	private SharedPreferences mPrefMgr;

	KinesiologyActivity THIS = null;
	/**
	 * Stays null until the help menu builds it, so PlayHelpVideo and message 3 in m_msgHandler
	 * need the help menu to have run first.
	 */
	PlayerManager m_playMgr = null;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(AppLocaleManager.wrap(newBase));
	}

	static final String reg = "(?:youtube(?:-nocookie)?\\.com\\/(?:[^\\/\\n\\s]+\\/\\S+\\/|(?:v|e(?:mbed)?)\\/|\\S*?[?&]v=)|youtu\\.be\\/)([a-zA-Z0-9_-]{11})";
    /**
     * Compiles the pattern on every call, case-insensitively, and returns the first match's id or
     * null when nothing matches.
     */
    String getYoutubeVideoId(String youtubeUrl)
    {
        String video_id = null;
        Pattern compiledPattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE); //case-insensitive
        Matcher matcher = compiledPattern.matcher(youtubeUrl);
        if(matcher.find())
        {
            video_id = matcher.group(1); //Video Id.
        }
        return video_id;
    }
	
	/**
	 * Quietly does nothing if the session map or its help_display_video entry is missing;
	 * otherwise queues one non-repeating item and tells the player to play.
	 */
	void PlayHelpVideo()
	{
		Map<String, Object> sdef = G.g_SessionResp;
		if (sdef == null) return;

		Media_item item = new Media_item();
		String videoItem = (String)sdef.get("help_display_video");
		if (videoItem == null) return;
		
		// YouTube links are played by id, anything else as a direct video url
		String vid = getYoutubeVideoId(videoItem);
		// A matched id is queued with media type 3, and any other string is queued unchanged with
		// media type 2.
		if (vid != null){
			item.play_url = vid;
			item.media_type = 3;
		} else {
			item.media_type = 2;
			item.play_url = videoItem;
		}
			
		item.repeat = false;
		m_playMgr.addMediaItem(item, 2);
		m_playMgr.onPlayMessage(3);
	}
	
	public Handler m_msgHandler = new Handler()
	{
		public void handleMessage(Message m)
		{
			switch (m.what)
			{
				// Closing the help player restores the contest view that the help menu hid.
				case 3:
				{
					m_playMgr.hidePlayer4Kinesiology();
			        findViewById(R.id.helpVideoView).setVisibility(View.GONE);
			        findViewById(R.id.contestView).setVisibility(View.VISIBLE);
		    		
					break;
				}
				
		    	// Starts the help video once the player handed this handler sends message 31.
		    	case 31:
		    	{
		    		PlayHelpVideo();
		    		break;
		    	}
				
				default:break;
			} //switch
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lr_main_layout);
		THIS = this;

		mPrefMgr = PreferenceManager.getDefaultSharedPreferences(this);
		// Player and image loader are set up before the first onStart, whose init task later calls
		// G.PlayMusic and ImageLoader.displayImage.
		G.InitPlayer();
		
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getApplicationContext());
        ImageLoader.getInstance().init(config);

        findViewById(R.id.helpVideoView).setVisibility(View.GONE);
        findViewById(R.id.contestView).setVisibility(View.VISIBLE);
		// Must follow setContentView, because the lookups inside depend on the inflated layout.
		InitView();
	}

	private void InitView()
	{
		ActionBar actbar = getSupportActionBar();
		// The custom action bar layout is required later: OnWaiterStop finds actionbar_title
		// inside getCustomView().
		actbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actbar.setCustomView(R.layout.lr_main_actionbar);

		mListView = (ListView) findViewById(R.id.lst_tests);
		mEdtHeader = (EditText) findViewById(R.id.edt_header);
		mEdtUsrTxt = (EditText) findViewById(R.id.edt_usr_txt);
		mImgBg = (ImageView) findViewById(R.id.img_main_bg);
		mLblTitle = (TextView) findViewById(R.id.txt_title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.lr_main_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Both fields must be non-empty. Finishing here means returning from the live screen
			// does not land back on this one.
			case R.id.menu_run:
			{
				String header = mEdtHeader.getText().toString();
				String usrTxt = mEdtUsrTxt.getText().toString();
				if (!TextUtils.isEmpty(header) && !TextUtils.isEmpty(usrTxt))
				{
					Intent intent = new Intent(this, KinesiologyLiveActivity.class);
					intent.putExtra("header", header);
					intent.putExtra("usr_txt", usrTxt);
					startActivity(intent);
					finish();
				} else
				{
					Toast.makeText(this, PicoUiCatalog.text(this, "Please fill all data",
                            "נא למלא את כל הפרטים"), Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			// Replays the session's first audio; a toast appears when no session is loaded or
			// PlayMusic returns false.
			case R.id.menu_reply:
			{
				if (G.g_SessionResp == null
						|| !G.PlayMusic(getApplicationContext(), (String) G.g_SessionResp.get("first_play_audio")))
					Toast.makeText(this, PicoUiCatalog.text(this, "Play first music failed!",
	                        "לא ניתן להשמיע את המוזיקה"), Toast.LENGTH_SHORT).show();
				break;
			}
				
	    	// Resets the global player before building a new PlayerManager, and each tap on help
	    	// creates a fresh manager.
	    	case R.id.menu_help:
	    	{
	    		G.ResetPlayer(false);
		        findViewById(R.id.helpVideoView).setVisibility(View.VISIBLE);
		        findViewById(R.id.contestView).setVisibility(View.GONE);
		        
	    		m_playMgr = new PlayerManager();
	    		m_playMgr.initPlayer4Kinesiology(this, m_msgHandler);
	    		break;
	    	}
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the video viewer launched by the download task uses this request code, and its
		// return brings the contest view back.
		if (requestCode == LR_MAIN_REQ_VIDEO)
		{
            findViewById(R.id.contestView).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so coming back to this screen fetches the session again and replays
		// the first audio.
		new MyWaiter(this, mTaskDel, "Loading...", LR_MAIN_TASK_INIT).execute();
	}

	private final MyWaiter.WaiterDelegate mTaskDel = new MyWaiter.WaiterDelegate()
	{
		@Override
		public Object OnWaiterWork(MyWaiter waiter, Object[] task_args)
		{
			switch (waiter.GetTaskId())
			{
				case LR_MAIN_TASK_INIT:
				{
					Map<String, String> post = new HashMap<>();
					post.put("storeprocedure", "Get_Session_Definitions");
					post.put("param1", Integer.toString(G.g_UsrNum));
					// param2 wraps the two G.GetString results as "(lat, lng)", and param3 is the
					// battery level rendered as a float string.
					post.put("param2", String.format("(%s, %s)", G.GetString(G.g_fLat), G.GetString(G.g_fLng)));
					post.put("param3", Float.toString(Utilities.GetBatteryLevel(getApplicationContext())));
					// The value returned here becomes data in OnWaiterStop, where null is treated
					// as a failed connection.
					return G.CheckAndGetData(WebManager.sharedManager().PostRequest(G.g_ServerUrl, post, List.class));
				}

				case LR_MAIN_TASK_DOWNLOAD:
				{
					// Callers must pass the video url as the first task argument.
					String url = (String) task_args[0];
					Log.d("DBG", "Video url = " + url);
					return DownloadFile(url);
				}

				default:
					break;
			}

			return null;
		}

		@Override
		public void OnWaiterStop(MyWaiter waiter, Object data)
		{
			switch (waiter.GetTaskId())
			{
				case LR_MAIN_TASK_INIT:
				{
					// Without session definitions the screen cannot be built, so it closes.
					if (data == null)
					{
						Toast.makeText(KinesiologyActivity.this, "No connection to biosignal server", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}

					// Stored globally, so PlayHelpVideo, the replay menu and other screens read
					// this same map.
					G.g_SessionResp = (Map<String, Object>) data;
                    String bg = (String) G.g_SessionResp.get("First_page_backgound_picture");
					String page_title = (String) G.g_SessionResp.get("first_page_header");
                    String selection_header = (String) G.g_SessionResp.get("selection_header");
					String ist_list_drop = (String) G.g_SessionResp.get("select_list_texts");
					String header = (String) G.g_SessionResp.get("first_run_header");
                    TextView txtHeader = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
                    txtHeader.setText(page_title);
                    ImageLoader.getInstance().displayImage(bg, mImgBg);
                    mLblTitle.setText(selection_header);

					if (!G.PlayMusic(getApplicationContext(), (String) G.g_SessionResp.get("first_play_audio")))
                        Toast.makeText(KinesiologyActivity.this, PicoUiCatalog.text(KinesiologyActivity.this, "Play first music failed!",
                                "לא ניתן להשמיע את המוזיקה"), Toast.LENGTH_SHORT).show();

					// An empty or missing test list closes the screen, and break skips the list
					// setup below.
					if (TextUtils.isEmpty(ist_list_drop))
					{
						Toast.makeText(KinesiologyActivity.this, PicoUiCatalog.text(KinesiologyActivity.this, "No kinesiology tests are available.",
                                "אין בדיקות קינסיולוגיה זמינות"), Toast.LENGTH_SHORT).show();
						finish();
						break;
					}
                    // Split on commas with no trimming: "Stress,Sleep, Diet" gives "Stress",
                    // "Sleep" and " Diet". An empty middle entry stays as an empty row, while
                    // trailing empties are dropped by split.
                    mTestItems = ist_list_drop.split(",");
					ArrayAdapter<String> adapter = new ArrayAdapter<>(KinesiologyActivity.this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, mTestItems);
					mListView.setAdapter(adapter);
					// Row 0 is pre-checked and copied into the header, so the run menu has a
					// default even if no row is tapped.
					mListView.setItemChecked(0, true);
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							mEdtHeader.setText(mTestItems[position]);
						}
					});
					mEdtHeader.setText(mTestItems[0]);
					break;
				}

				case LR_MAIN_TASK_DOWNLOAD:
				{
					if (data == null)
					{
						Toast.makeText(KinesiologyActivity.this, PicoUiCatalog.text(KinesiologyActivity.this, "Can't play help video!",
                                "לא ניתן לנגן את סרטון העזרה"), Toast.LENGTH_SHORT).show();
					} else
					{
						Map<String, Object> map = (Map<String, Object>) data;
						Uri uri = (Uri) map.get("uri");
						String ext = (String) map.get("ext");
						if (TextUtils.isEmpty(ext))
							ext = "*";

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, String.format("video/%s", ext));
						startActivityForResult(intent, LR_MAIN_REQ_VIDEO);
					}
					break;
				}
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		finish();
	}

    /**
     * Saves the file under the app-named folder in external storage, using the last segment of the
     * url as its name. An existing file of that name is reused without any network access. Returns
     * a map with the file's uri and extension, or null if the download throws.
     */
    private Map<String, Object> DownloadFile(String _url)
    {
        String name = FilenameUtils.getName(_url);
        File sddir = new File(String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), getString(R.string.app_name)));
        //If there is no folder it will be created.
        if (!sddir.exists()) sddir.mkdirs();

        File file = new File(sddir, name);
        String path = file.getAbsolutePath();
        // The uri is parsed from the plain absolute path.
        Uri uri = Uri.parse(path);
        if (!file.exists())
        {
            //Download the file if not exits.
            try
            {
                URL url = new URL(_url);
                long startTime = System.currentTimeMillis();
                Log.i("DBG", "file download beginning:" + _url);
                //Open a connection to that URL.
                URLConnection ucon = url.openConnection();
                //Set timeouts
                ucon.setReadTimeout(5000);
                ucon.setConnectTimeout(30000);
                //this timeout affects how long it takes for the app to realize there's a connection problem

                //Define InputStreams to read from the URLConnection.
                try (InputStream is = ucon.getInputStream();
                     BufferedInputStream bis = new BufferedInputStream(is, 1024 * 5); //5KB Buffer
                     //Read bytes to the Buffer until there is nothing more to read(-1).
                     FileOutputStream fos = new FileOutputStream(file))
                {
                    byte[] baf = new byte[1024 * 5]; //5KB Buffer
                    int current = 0;
                    long total = 0;
                    // Copies in 5 KB chunks until read returns -1 at end of stream, keeping a
                    // running byte total for the log.
                    while ((current = bis.read(baf)) != -1)
                    {
                        fos.write(baf, 0, current);
                        total += current;
                        Log.d("DBG", String.format("Downloading Size(size=%d, total=%d)", current, total));
                    }
                    fos.flush();
                }
                Log.i("DBG", "download completed in "
                        + ((System.currentTimeMillis() - startTime) / 1000)
                        + " sec");
            } catch (Exception e)
            {
                e.printStackTrace();
                // Removes any partial file. Otherwise the exists() check above would serve a
                // truncated file on the next call.
                file.delete();
                return null;
            }
        }

        // Keys "uri" and "ext" are the ones OnWaiterStop reads for the viewer intent.
        Map<String, Object> map = new HashMap<>();
        map.put("uri", uri);
        map.put("ext", FilenameUtils.getExtension(path));
        return map;
    }
}
