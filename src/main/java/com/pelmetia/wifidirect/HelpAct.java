/*
 * Shows the bundled help.html asset in a WebView: onCreate sets the layout and passes
 * getHelpText's result to loadData as UTF-8 HTML.
 */
package com.pelmetia.wifidirect;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpAct extends Activity {

	/**
	 * readLine drops line terminators, so lines are joined with nothing between them, e.g. "<p>a"
	 * and "b</p>" become "<p>ab</p>". An IOException yields a short error message instead of null.
	 */
	private String getHelpText(){
		Log.d(P.Tag, "HelpAct getHelpText");
		String helpText = null;
		String aLine;
		InputStream helpInputStream;
		try {
			
			helpInputStream = getResources().getAssets().open("help.html");
			
			BufferedReader in =
			  new BufferedReader(new InputStreamReader(helpInputStream));
			StringBuffer buffer = new StringBuffer();
			while((aLine = in.readLine())!=null){
				buffer.append(aLine);
			}
			in.close();
			helpText = buffer.toString();
			Log.d(P.Tag, "helpText: " + helpText.length());			
		} catch (IOException e) {			
			Log.e(P.Tag, e.getMessage(), e);
			helpText = "An error occured while reading help.html";
		}
					
		return helpText;
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(P.Tag, "HelpAct onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		WebView helpWebView = findViewById(R.id.WebViewHelp);
		helpWebView.loadData(getHelpText(), "text/html", "utf-8");
	}
}
