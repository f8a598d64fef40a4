/*
 * Reads typed settings either from an XML file in external storage or, when that file is absent or
 * unreadable, from the app's string resources looked up by name. The constructor tries to load the
 * file once. On success every read consults only the parsed map, and mUsingExternalSettings stays
 * true for the object's life. The read methods share one pattern: look up the text, parse it to
 * the requested type, and fall back to the caller's default when the key is missing or the text
 * does not parse.
 */
package norrolio.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.SettingsLoader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.common.IResourceHelper;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsLoaderImpl implements SettingsLoader {
	private Context mContext;
	private IResourceHelper mResourceHelper;

	private boolean mUsingExternalSettings = false;
	/**
	 * Filled only by loadSettingsFromSdcardIfExists; keys are the name attributes and values are
	 * the element text.
	 */
	private final Map<String, String> mExternalSettings = new HashMap<String, String>();

	@Inject
	public SettingsLoaderImpl(Context context, IResourceHelper resourceHelper) {
		mContext = context;
		mResourceHelper = resourceHelper;
		loadSettingsFromSdcardIfExists();
	}
	
	@Override
	public String readString(String key, String defaultValue) {
		// With external settings active, a key absent from the file returns the default and
		// resources are not consulted at all.
		if (mUsingExternalSettings) {
			if (mExternalSettings.containsKey(key)) {
				return mExternalSettings.get(key);
			}
		}
		else {
			String resValue = safeGetResByName(key);
			if (resValue != null) {
				return resValue;
			}
		}

		return defaultValue;
	}

	@Override
	public boolean readBoolean(String key, boolean defaultValue) {
		if (mUsingExternalSettings) {
			if (mExternalSettings.containsKey(key)) {
				// parseBoolean yields true only for "true" in any letter case; other text such as
				// "yes" or "1" gives false rather than the default.
				return Boolean.parseBoolean(mExternalSettings.get(key));
			}
		}
		else {
			String resValue = safeGetResByName(key);
			if (resValue != null) {
				return Boolean.parseBoolean(resValue);
			}
		}

		return defaultValue;
	}

	@Override
	public int readInt(String key, int defaultValue) {
		if (mUsingExternalSettings) {
			if (mExternalSettings.containsKey(key)) {
				try {
					return Integer.parseInt(mExternalSettings.get(key));
				}
				catch (NumberFormatException e) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, mExternalSettings.get(key));
					}
				}
			}
		}
		else {
			String resValue = safeGetResByName(key);
			if (resValue != null) {
				try {
					return Integer.parseInt(resValue);
				}
				catch (NumberFormatException e) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, resValue);
					}
				}
			}
		}

		return defaultValue;
	}

	@Override
	public long readLong(String key, long defaultValue) {
		if (mUsingExternalSettings) {
			if (mExternalSettings.containsKey(key)) {
				try {
					return Long.parseLong(mExternalSettings.get(key));
				}
				catch (NumberFormatException e) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, mExternalSettings.get(key));
					}
				}
			}
		}
		else {
			String resValue = safeGetResByName(key);
			if (resValue != null) {
				try {
					return Long.parseLong(resValue);
				}
				catch (NumberFormatException e) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, resValue);
					}
				}
			}
		}

		return defaultValue;
	}

	@Override
	public float readFloat(String key, float defaultValue) {
		if (mUsingExternalSettings) {
			if (mExternalSettings.containsKey(key)) {
				try {
					return Float.parseFloat(mExternalSettings.get(key));
				}
				catch (NumberFormatException e) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, mExternalSettings.get(key));
					}
				}
			}
		}
		else {
			String resValue = safeGetResByName(key);
			if (resValue != null) {
				try {
					return Float.parseFloat(resValue);
				}
				catch (NumberFormatException e) {
					if (L.isEnabled()) {
						L.w("Bad value for key: %s, got: %s", key, resValue);
					}
				}
			}
		}

		return defaultValue;
	}

	@Override
	public boolean isUsingExternalSettings() {
		return mUsingExternalSettings;
	}

	private void loadSettingsFromSdcardIfExists() {
		ByteArrayInputStream is = null;
		try {
			String xml = mResourceHelper.readExternalFile(getExternalSettingsFileName());
			// A null result leaves the flag false, so reads use resources.
			if (xml == null) {
				return;
			}

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			if (docBuilderFactory == null) {
				return;
			}
			try {
				// Makes the parser reject any document that contains a DOCTYPE declaration.
				docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e) {
				// Parser does not support this feature; continue without it
			}
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			is = new ByteArrayInputStream(xml.getBytes());
			Document doc = docBuilder.parse(is);

			// <string name="a">23</string>

			NodeList nodes = doc.getElementsByTagName("string");
			int nodesLength = nodes.getLength();
			// Only <string> elements are read, at any depth, and a later element with the same
			// name overwrites an earlier one. An element without a name attribute or without text
			// throws, which aborts the whole load through the generic catch, leaving the flag
			// false and resources in use.
			for (int nodeIndex = 0; nodeIndex < nodesLength; nodeIndex++) {
				Node node = nodes.item(nodeIndex);
				NamedNodeMap attrs = node.getAttributes();
				String key = attrs.getNamedItem("name").getNodeValue();
				String value = node.getFirstChild().getNodeValue();
				mExternalSettings.put(key, value);
			}

			// Set only after every element is parsed, so a partial load never switches reads to
			// the map.
			mUsingExternalSettings = true;

		}
		catch (FileNotFoundException e) {
			if (L.isEnabled()) {
				L.d("External settings %s do not exist, will use resources instead.", getExternalSettingsFileName());
			}
		}
		catch (Exception e) {
			Log.e(mContext.getPackageName(), "Failed parsing external " + getExternalSettingsFileName(), e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					L.e(e, "wtf should never happen");
				}
			}
		}
	}

	public String getExternalSettingsFileName() {
		// For package "com.example.game" this gives
		// ".norrolio_dalrodex/com.example.game.settings.xml".
		return AndroidUtils.usFormat("%s/%s.settings.xml", DalrodexSdk.EXTERNAL_DIRECTORY, mContext.getPackageName());
	}

	private String safeGetResByName(String key) {
		String value = null;
		try {
			// A missing string resource raises NotFoundException, which becomes null here; each
			// read method then turns that null into its default.
			value = AndroidUtils.getResStringByName(mContext, key);
		} catch (Resources.NotFoundException e) {
			if (L.isEnabled())
				L.v("No resource for key: %s", key);
		}
		return value;
	}

}
