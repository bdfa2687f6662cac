package com.ixvatro.efa.basic;

import android.graphics.Bitmap;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.util.coords.CoordinateConverter;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An origin, destination or via point: a stop, address, point of interest or plain map point.
 * <p>
 * Coordinates are in the system named by {@link #getMapName()}. Every Odv of this app is in
 * AppConfig.Map_Name ("MRCV": a south-pointing spherical Mercator in map units, see
 * {@link CoordinateConverter}), which the server answers in because each request asks for
 * coordOutputFormat=Map_Name; an Odv built without a map name is in that system. A coordinate of
 * -1 means "not known". Other map names occur only where a request names them, such as
 * "WGS84[dd.ddddd]" (x = longitude, y = latitude in degrees).
 * <p>
 * Two Odvs are equal when type, id, name and coordinates agree; times, attributes and icon play
 * no part, so the same place picked twice is the same history entry.
 */
public class Odv implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Type of the section headers that lists of Odvs insert between groups.
	 */
	public static final String TYPE_HEADER = "header";

	private String id = "";
	private String name = "";
	private String type = "";
	private String description = null;
	private String mapName = null;
	private String placeName = "";
	private String platformString = null;
	private String statelessID = null;
	private String foreignKey = null;
	private double coordX = -1.0;
	private double coordY = -1.0;
	private int level = 0;
	private long plannedTime = 0;
	private long realTime = 0;
	private int omc = -1;
	private int placeID = -1;
	private int majorMot = -1;
	private int matchQuality = 0;
	// Icons are rebuilt from the type wherever an Odv is shown, so they are not kept when the Odv
	// is stored.
	private transient Bitmap icon = null;
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private AdditionalStopInformation additionalStopInformation = new AdditionalStopInformation();
	private CoordInfoDetails coordInfoDetails = null;

	public Odv() {
	}

	public Odv(String mapName) {
		this.mapName = mapName;
	}

	/**
	 * A copy whose attribute map and detail objects are its own, so changing the copy leaves this
	 * Odv as it is.
	 */
	public Odv copy() {
		Odv odv = new Odv(mapName);
		odv.id = id;
		odv.name = name;
		odv.type = type;
		odv.description = description;
		odv.placeName = placeName;
		odv.platformString = platformString;
		odv.statelessID = statelessID;
		odv.foreignKey = foreignKey;
		odv.coordX = coordX;
		odv.coordY = coordY;
		odv.level = level;
		odv.plannedTime = plannedTime;
		odv.realTime = realTime;
		odv.omc = omc;
		odv.placeID = placeID;
		odv.majorMot = majorMot;
		odv.matchQuality = matchQuality;
		odv.icon = icon;
		odv.attributes = new HashMap<String, String>(attributes);
		odv.additionalStopInformation.globalId = additionalStopInformation.globalId;
		if (coordInfoDetails != null) {
			odv.coordInfoDetails = new CoordInfoDetails();
			odv.coordInfoDetails.providerID = coordInfoDetails.providerID;
			odv.coordInfoDetails.operatingAreaID = coordInfoDetails.operatingAreaID;
		}
		return odv;
	}

	/**
	 * Distance in metres on the ground to a point given in this Odv's map coordinates.
	 */
	public double distanceTo(float x, float y) {
		return CoordinateConverter.distance(coordX, coordY, x, y, getMapName());
	}

	public boolean hasValidCoordinates() {
		return coordX != -1.0 && coordY != -1.0;
	}

	/**
	 * The name as shown to the user: the place is put in front when it is known and the name does
	 * not already contain it, e.g. "Munich, Marienplatz".
	 */
	public String getFullName() {
		if (placeName != null && placeName.length() > 0 && name != null && !name.contains(placeName)) {
			return placeName + ", " + name;
		}
		return name;
	}

	/**
	 * The name without a trailing platform, for names that the server sends with the platform
	 * appended, e.g. "Main station, track 2" with platform "track 2" gives "Main station".
	 */
	public String getNameWithoutPlatform() {
		if (name != null && platformString != null && platformString.length() > 0 && name.endsWith(platformString)
				&& name.length() > platformString.length()) {
			String rest = name.substring(0, name.length() - platformString.length()).trim();
			while (rest.endsWith(",") || rest.endsWith("-")) {
				rest = rest.substring(0, rest.length() - 1).trim();
			}
			return rest;
		}
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Odv)) {
			return false;
		}
		Odv other = (Odv) o;
		return equal(type, other.type) && equal(id, other.id) && equal(name, other.name)
				&& Double.compare(coordX, other.coordX) == 0 && Double.compare(coordY, other.coordY) == 0;
	}

	@Override
	public int hashCode() {
		int h = type == null ? 0 : type.hashCode();
		h = 31 * h + (id == null ? 0 : id.hashCode());
		h = 31 * h + (name == null ? 0 : name.hashCode());
		h = 31 * h + Double.valueOf(coordX).hashCode();
		return 31 * h + Double.valueOf(coordY).hashCode();
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "Odv[" + type + " " + id + " '" + name + "' " + coordX + "," + coordY + " " + getMapName() + "]";
	}

	public AdditionalStopInformation getAdditionalStopInformation() {
		return additionalStopInformation;
	}

	/**
	 * The live attribute map (never null).
	 */
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public CoordInfoDetails getCoordInfoDetails() {
		return coordInfoDetails;
	}

	public void setCoordInfoDetails(CoordInfoDetails coordInfoDetails) {
		this.coordInfoDetails = coordInfoDetails;
	}

	public double getCoordX() {
		return coordX;
	}

	public void setCoordX(double coordX) {
		this.coordX = coordX;
	}

	public double getCoordY() {
		return coordY;
	}

	public void setCoordY(double coordY) {
		this.coordY = coordY;
	}

	public void setCoords(double x, double y) {
		this.coordX = x;
		this.coordY = y;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getForeignKey() {
		return foreignKey;
	}

	public void setForeignKey(String foreignKey) {
		this.foreignKey = foreignKey;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getMajorMot() {
		return majorMot;
	}

	public void setMajorMot(int majorMot) {
		this.majorMot = majorMot;
	}

	/**
	 * The map the coordinates are in: the one set, else the app's (AppConfig.Map_Name).
	 */
	public String getMapName() {
		return mapName != null ? mapName : AppConfig.getInstance().Map_Name;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	/**
	 * How well a stop-finder match fits the input; lists show higher values first.
	 */
	public int getMatchQuality() {
		return matchQuality;
	}

	public void setMatchQuality(int matchQuality) {
		this.matchQuality = matchQuality;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOmc() {
		return omc;
	}

	public void setOmc(int omc) {
		this.omc = omc;
	}

	public int getPlaceID() {
		return placeID;
	}

	public void setPlaceID(int placeID) {
		this.placeID = placeID;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	/**
	 * Planned time at this point in ms since the epoch; 0 or less when there is none.
	 */
	public long getPlannedTime() {
		return plannedTime;
	}

	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}

	public String getPlatformString() {
		return platformString;
	}

	public void setPlatformString(String platformString) {
		this.platformString = platformString;
	}

	/**
	 * Realtime (forecast) time at this point in ms since the epoch; 0 or less when there is none.
	 */
	public long getRealTime() {
		return realTime;
	}

	public void setRealTime(long realTime) {
		this.realTime = realTime;
	}

	public String getStatelessID() {
		return statelessID;
	}

	public void setStatelessID(String statelessID) {
		this.statelessID = statelessID;
	}

	/**
	 * Never null; "" when the server named none.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
