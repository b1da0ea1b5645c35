/*
 * Configures a SimpleExceptionActivity screen: its layout, the exit, preview and send button ids,
 * and the endpoint and token it reports with.
 */
package fr.daldetro.agenda2;

import android.os.Bundle;
import android.view.Window;

import fr.daldetro.exception.SimpleExceptionActivity;

public class ExceptionActivity extends SimpleExceptionActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// This is requested before the parent onCreate runs, because Android requires window
		// features to be set before any content view is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
	}


	@Override
	public String getSecurityToken() {
		return "YOUR_SECURITY_TOKEN";
	}

	@Override
	public String getUrl() {
		return "http://exceptions.example/exception.do";
	}

	@Override
	protected int getViewResourceId() {
		return R.layout.exception;
	}

	@Override
	protected int getButtonExitId() {
		return R.id.button_exit;
	}

	@Override
	protected int getButtonPreviewId() {
		return R.id.button_preview;
	}

	@Override
	protected int getButtonSendId() {
		return R.id.button_send;
	}

}
