/*
 * Builds a fixed table of seven-parameter Helmert datum transformations keyed by name and returns
 * them by name. The static initializer calls init once when the class loads. init parses each
 * brace-delimited text entry into a HelmertTransformationParameter and stores it in the shared
 * static map, which getHelmertTransformationParameter only reads. Looking up a name that was never
 * stored, or that failed to parse, yields null.
 */
package com.ixvatro.efa.util.coords.transformation.helmert;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.Set;

public class HelmertTransformationParameterHelper
{
	private static PropertyResourceBundle bundle;
	/**
	 * Only init fills this map, and its keys are the names from the table built there.
	 */
	private static HashMap<String, HelmertTransformationParameter> helmertTransformationParameterMap = new HashMap<String, HelmertTransformationParameter>();

	static
	{
	    init();
	}
	
	/**
	 * Matches the key exactly and case-sensitively; an unknown name, including null, gives null
	 * because init never stores a null key.
	 */
	public static HelmertTransformationParameter getHelmertTransformationParameter(String name)
	{
		if ( helmertTransformationParameterMap.containsKey(name) )
		{
			return helmertTransformationParameterMap.get(name);
		}
		else
		{
			return null;
		}
	}

	 
	 private static void init()
	 {
		 try
		 {
			 // Clearing means a repeated init rebuilds the table instead of keeping stale entries.
			 if ( !helmertTransformationParameterMap.isEmpty() )
			 {
				 helmertTransformationParameterMap.clear();
			 }
			 Map<String, String> maps = new HashMap<String, String>();
			 // Each value lists the integer type, three translations, three rotations and the
			 // scale, in the order the constructor takes them.
			 maps.put("BESSEL_1841_TO_WGS84_GERMANY_2", "{1, 582.0, 105.0, 414.0, -1.04, -0.35, 3.08, 9.0}");
			 maps.put("BESSEL_1841_TO_WGS84_AUSTRIA_MGI_1", "{1, 575.0, 93.0, 466.0, -5.1, -1.6, -5.2, 2.5}" );
			 maps.put("WGS84_TO_OSGB36_GREAT_BRITAIN_1", "{2, 446.448, -125.157, 542.060, 0.1502, 0.2470, 0.8421,  -20.4889}");
			 maps.put("WGS84_TO_BESSEL_1841_AUSTRIA_MGI_1", "{1, 577.326, 90.129, 463.919, -5.1366, -1.4742, -5.2970, 2.4232}");
			 
			 Set<String> keySet = maps.keySet();
			 String value = null;
			 HelmertTransformationParameter helmertTransformationParameter = null;
			 int type;
			 double translationX;
			 double translationY;
			 double translationZ;
			 double rotationX;
			 double rotationY;
			 double rotationZ;
			 double scaling;
			 int prevIndex;
			 int nextIndex;
			 for ( String key : keySet )
			 {
				value = maps.get(key);
				// Fields are cut out between separators by index: for "{1, 582.0, ..." the type
				// runs from index 1 up to the comma at 2, which gives "1".
				prevIndex = value.indexOf('{') + 1;
				nextIndex = value.indexOf(',', prevIndex);
				type = Integer.parseInt(value.substring(prevIndex, nextIndex));
				// Skips the comma and one space, so in the example the next field runs from index
				// 4 to the comma at 9 and gives 582.0; Double.parseDouble ignores any further
				// leading space.
				prevIndex = nextIndex + 1 + 1;
				nextIndex = value.indexOf(',', prevIndex);
				translationX = Double.parseDouble(value.substring(prevIndex, nextIndex));
				prevIndex = nextIndex + 1 + 1;
				nextIndex = value.indexOf(',', prevIndex);
				translationY = Double.parseDouble(value.substring(prevIndex, nextIndex));
				prevIndex = nextIndex + 1 + 1;
				nextIndex = value.indexOf(',', prevIndex);
				translationZ = Double.parseDouble(value.substring(prevIndex, nextIndex));
				prevIndex = nextIndex + 1 + 1;
				nextIndex = value.indexOf(',', prevIndex);
				rotationX = Double.parseDouble(value.substring(prevIndex, nextIndex));
				prevIndex = nextIndex + 1 + 1;
				nextIndex = value.indexOf(',', prevIndex);
				rotationY = Double.parseDouble(value.substring(prevIndex, nextIndex));
				prevIndex = nextIndex + 1 + 1;
				nextIndex = value.indexOf(',', prevIndex);
				rotationZ = Double.parseDouble(value.substring(prevIndex, nextIndex));
				prevIndex = nextIndex + 1 + 1;
				// The last field ends at the closing brace rather than at a comma.
				nextIndex = value.indexOf('}', prevIndex);
				scaling = Double.parseDouble(value.substring(prevIndex, nextIndex));
				
				helmertTransformationParameter = new HelmertTransformationParameter(type, translationX, translationY, translationZ, rotationX, rotationY, rotationZ, scaling);
				helmertTransformationParameterMap.put(key, helmertTransformationParameter);
			 }
		 }
		 catch (IllegalArgumentException e)
		 {
			 // NumberFormatException from the parsers lands here, and entries parsed before it
			 // stay in the map; HashMap iteration order is unspecified, so which entries those are
			 // is not fixed.
			 Log.e("CoordTrans", "Importing ellipsoid parameters failed.");
		 } 
		 catch (Exception e)
		 {
			 // Any other failure is logged here, for example a missing separator, which makes
			 // indexOf return -1 and substring throw.
			 Log.e("CoordTrans", "Could not load ellpisoid parameters!");
		 }		 
	 }
	 
}
