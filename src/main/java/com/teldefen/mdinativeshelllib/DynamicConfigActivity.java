/*
 * Screen for switching the app to another configuration endpoint. It takes a configEnviros map
 * with parallel "titles" and "urls" arrays and a "curConfigUrlIndex". It offers these in a spinner
 * that fills the URL field, and lets the user edit the URL and enter a username and password.
 * Update builds a basicAuth domain XML from those fields, passes it with the URL to the shared
 * NativeShellAppModel through updateResources, and closes. For one fixed package name, choosing an
 * environment also switches the app locale.
 */
package com.teldefen.mdinativeshelllib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.locale.LocaleHelper;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.SAXException;

public class DynamicConfigActivity extends Activity implements AdapterView.OnItemSelectedListener {

    private EditText _configUrlEditText;
    private EditText _usernameEditText;
    private EditText _passwordEditText;
    private Spinner _urlSelectSpinner;
    /**
     * Holds titles (String[]), urls (String[]) and curConfigUrlIndex (Integer); titles and urls
     * are indexed together by spinner position.
     */
    HashMap<String,Object> _configEnviros;
    NativeShellAppModel _appModel;
	
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _configEnviros = (HashMap<String, Object>) getIntent().getSerializableExtra("configEnviros");
        this.setContentView(MdiUtils.getResourceIdByName(this.getPackageName(), "layout", "activity_dynamic_config"));

        final DynamicConfigActivity dca = this;
  
        Button b = (Button)this.findViewById(MdiUtils.getResourceIdByName(this.getPackageName(), "id", "btn_dynconfClose"));
        b.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dca._close();
        	}
        });
        
        b = (Button)this.findViewById(MdiUtils.getResourceIdByName(this.getPackageName(), "id", "btn_dynconfUpdate"));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dca._updateConfig();
            }
        });
        
        _configUrlEditText = (EditText)this.findViewById(MdiUtils.getResourceIdByName(this.getPackageName(), "id", "dynconfUrl"));
        _urlSelectSpinner = (Spinner)this.findViewById(MdiUtils.getResourceIdByName(this.getPackageName(), "id", "dyconfSpinner"));
        _urlSelectSpinner.setOnItemSelectedListener(this);
        
        if(_configEnviros != null && !_configEnviros.isEmpty()){
            String[] titles =  (String[]) _configEnviros.get("titles");
            String[] urls =  (String[]) _configEnviros.get("urls");
            Integer curConfigUrlIndex = (Integer) _configEnviros.get("curConfigUrlIndex");
           
            // With a single title there is nothing to choose, so the spinner is hidden and only
            // urls[0] is shown. With more titles, urls[0] is written first, and whenever the
            // spinner reports a selection, onItemSelected replaces it with the URL at that index.
            if(titles.length > 1){
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
                _urlSelectSpinner.setAdapter(adapter);
                _urlSelectSpinner.setSelection(curConfigUrlIndex);
            }
            else
                _urlSelectSpinner.setVisibility(View.GONE);
            _configUrlEditText.setText(urls[0]);
        }
        else{
            _urlSelectSpinner.setVisibility(View.GONE);
    		_configUrlEditText.setText("");
    	}
        
        _usernameEditText = (EditText)this.findViewById(MdiUtils.getResourceIdByName(this.getPackageName(), "id", "dynconfUsername"));
        _passwordEditText = (EditText)this.findViewById(MdiUtils.getResourceIdByName(this.getPackageName(), "id", "dynconfPassword"));
        _appModel = NativeShellAppModel.getSharedInstance();
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int i,long id) {
		String[] urls =  (String[]) _configEnviros.get("urls");
        // The same index i picks both the URL and the title, so the two arrays must be the same
        // length.
        String url = urls[i];
        _configUrlEditText.setText(url);
        
        String[] titles =  (String[]) _configEnviros.get("titles");
        // The title, not the URL, decides the language, and only when the package name equals the
        // fixed value below.
        String text = titles[i];
        
        // Update language if needed
        if(this.getPackageName().equalsIgnoreCase("com.sgi.prlottery")){
        	_updateLanguage(text);
        }
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	public void _updateLanguage(String text){
		// The match is case-sensitive. A title such as "Staging Spanish" selects "es"; any other
		// title, including one with lowercase "spanish", selects "en".
		if(text.contains("Spanish")){
			LocaleHelper.setLocale(getApplicationContext(), "es");
		}
		else{
			LocaleHelper.setLocale(getApplicationContext(), "en");
		}
    }
	
	private void _updateConfig() {
        String url = _configUrlEditText.getText().toString().trim();

        // The URL goes inside CDATA. Each "]]>" is replaced with "]]]]><![CDATA[>", which ends the
        // section after "]]" and opens a new one for ">". So "a]]>b" is kept whole and cannot
        // close the section early. The username and password are entity-escaped instead, and the
        // realm is always "Restricted".
        String xml = "<?xml version='1.0' encoding='utf-8' ?>" +
                "<domain type=\"basicAuth\">" +
                "<loginBaseUri><![CDATA[" + url.replace("]]>", "]]]]><![CDATA[>") + "]]></loginBaseUri>" +
                "<userName>" + _escapeXml(_usernameEditText.getText().toString()) + "</userName>" +
                "<password>" + _escapeXml(_passwordEditText.getText().toString()) + "</password>" +
                "<realm>Restricted</realm>" +
                "</domain>";

        XmlDom dom = null;

        try {
            dom = new XmlDom(xml);
        } catch (SAXException e) {
            e.printStackTrace();
        }

        List<XmlDom> doms = new ArrayList<XmlDom>();
        doms.add(dom);

        // The trimmed URL and a one-element list holding the domain go to the shared model, then
        // the screen closes.
        _appModel.updateResources(url, doms);

        _close();
    }

    // Escapes user text so it can be placed inside an XML element
    private static String _escapeXml(String text) {
        // "&" is replaced first, so the entities added by the later replacements are not escaped
        // again, e.g. "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
	
	
	private void _close() {
        this.finish();
    }

	


    




}
