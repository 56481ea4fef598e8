/*
 * Base screen for pages shown in a TowerWebView, with a spinner overlay on top. onCreate builds
 * the web view, registers this activity as its callback, installs it as content and then loads the
 * URL that the subclass returns from getUrl. The overridden setContentView adds the overlay, so it
 * shows while the first page loads, and onPageFinished hides it. The default loginComplete and
 * selectTeam callbacks only log.
 */
package im.tower.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import im.tower.android.util.LOG;
import im.tower.android.view.TowerWebView;

/**
 * 移动网页基础 Activity
 *
 */
public abstract class MobileActivity extends BaseActivity implements
		TowerWebView.CallBack {
	private static final String TAG = "MobileActivity";
	protected RelativeLayout mProgressBar;
	protected TowerWebView mTowerWebView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mTowerWebView = new TowerWebView(this,null);
		mTowerWebView.setCallBack(this);//set callback
		mTowerWebView.setActivity(this);
		// Runs before loadUrl, so the overlay exists before the page can finish and hide it.
		setContentView(mTowerWebView);//load webview into activity
		
		// getUrl runs inside a subclass's super.onCreate call, before the subclass's own onCreate
		// body. It can therefore rely only on state that already exists, such as the intent.
		mTowerWebView.loadUrl(getUrl());//load webview page url
    }
    
    @Override
    public void setContentView(View view) {
    	super.setContentView(view);
    	// Each setContentView call adds a new overlay and points mProgressBar at it.
    	addProgressBar();
    }
    
    protected void addProgressBar() {
    	ProgressBar progressbar = new ProgressBar(this);
    	
    	RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
    	mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    	mProgressBar = new RelativeLayout(this);
    	mProgressBar.addView(progressbar, mLayoutParams);
    	
    	// Attaching to the window's decor view puts the full-screen overlay above the content,
    	// with the spinner centred inside it.
    	ViewGroup decor =  ((ViewGroup) getWindow().getDecorView());
    	
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	
    	decor.addView(mProgressBar, lp);
    }
    
    //展示等待进度条
	public void showProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			// A newly created overlay is added without hiding it, so creating one here also shows
			// it.
			addProgressBar();
		}
	}
	
	//隐藏等待进度条
	public void hideProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * firstly load url
	 * @return
	 */
	protected abstract String getUrl();
	
	@Override
	public void loginComplete(String info) {
		LOG.d(TAG, "loginComplete info:" + info);		
	}
	
	@Override
	public void onPageFinished() {
		hideProgressBar();
	}

	@Override
	public void selectTeam(String info) {
		LOG.d(TAG, "selectTeam info:" + info);
	}
}
